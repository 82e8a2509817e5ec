package net.allavan.app.native_.recording.model

/**
 * Public recording identity, stable across every segment of one recording.
 */
data class RecordingSession(
    val recordingId: String,
    val segmentId: Long,
    /**
     * The listening session this recording was started in, or null.
     */
    val listeningSessionId: String? = null,
    /** Start of the recording, in milliseconds. */
    val recordingStartedAtMs: Long? = null,
) {
    /**
     * Null fields stay as null entries rather than being dropped, so the map always has all four
     * keys.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "recordingId" to recordingId,
        "segmentId" to segmentId,
        "listeningSessionId" to listeningSessionId,
        "recordingStartedAtMs" to recordingStartedAtMs,
    )
}
