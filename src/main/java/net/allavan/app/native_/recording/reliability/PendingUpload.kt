package net.allavan.app.native_.recording.reliability

/**
 * Description of an orphaned recording session that still has segments on
 * disk, handed back by the scanner so the caller can decide what to do with it.
 */
data class PendingUpload(
    val recordingId: String,
    val filename: String,
    val totalSegmentCount: Int,
    val totalDurationMs: Int,
    val startedAtMs: Long? = null,
    val tenantId: String? = null,
    val vaultId: String? = null,
    val captureTimezone: String? = null,
    val splitReason: String? = null,
    val silenceMsBeforeCut: Long? = null,
    val fileRelativePath: String? = null,
) {
    /**
     * Keys mirror the property names. Null fields stay in the map as null values rather than being
     * dropped, so all eleven keys are always present.
     */
    fun toMap(): Map<String, Any?> =
        mapOf(
            "recordingId" to recordingId,
            "filename" to filename,
            "totalSegmentCount" to totalSegmentCount,
            "totalDurationMs" to totalDurationMs,
            "startedAtMs" to startedAtMs,
            "tenantId" to tenantId,
            "vaultId" to vaultId,
            "captureTimezone" to captureTimezone,
            "splitReason" to splitReason,
            "silenceMsBeforeCut" to silenceMsBeforeCut,
            "fileRelativePath" to fileRelativePath,
        )
}
