/*
 * Describes one leftover recording segment found at launch, with its cause, segment count and
 * optional timing fields.
 */
package net.allavan.app.native_.recording.reliability

data class OrphanRecording(
    val recordingId: String,
    val cause: String,
    val totalSegmentCount: Int,
    val totalDurationMs: Int,
    val filename: String?,
    val startedAtMs: Long? = null,
    val splitReason: String? = null,
    val silenceMsBeforeCut: Long? = null,
) {
    /**
     * Every key is present even when its value is null, so callers always receive the same eight
     * keys.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "recordingId" to recordingId,
        "cause" to cause,
        "totalSegmentCount" to totalSegmentCount,
        "totalDurationMs" to totalDurationMs,
        "filename" to filename,
        "startedAtMs" to startedAtMs,
        "splitReason" to splitReason,
        "silenceMsBeforeCut" to silenceMsBeforeCut,
    )
}
