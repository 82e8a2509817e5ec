package net.allavan.app.native_.recording.model

import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * The result of stopping a recording: the recording id plus the manifest fields ([endedAt],
 * [currentState], [segments]) and, when present, the listening session's id and its start/end
 * timestamps in epoch milliseconds.
 */
data class RecordingResult(
    val recordingId: String,
    val endedAt: Instant?,
    val currentState: String,
    val segments: List<RecordingSegment>,
    val listeningSessionId: String? = null,
    val sessionStartedAtMs: Long? = null,
    val sessionEndedAtMs: Long? = null,
) {
    /** Returns the wire map; [endedAt] is encoded as an ISO-8601 instant. */
    fun toMap(): Map<String, Any?> = mapOf(
        "recordingId" to recordingId,
        "manifest" to mapOf(
            "endedAt" to endedAt?.let { ISO_INSTANT.format(it) },
            "currentState" to currentState,
            "segments" to segments.map { it.toMap() },
        ),
        "listeningSessionId" to listeningSessionId,
        "sessionStartedAtMs" to sessionStartedAtMs,
        "sessionEndedAtMs" to sessionEndedAtMs,
    )

    companion object {
        // ISO_INSTANT always prints UTC with a trailing Z. DateTimeFormatter is immutable, so one
        // shared instance serves every call. Null fields stay in the map as null values.
        private val ISO_INSTANT: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT
    }
}
