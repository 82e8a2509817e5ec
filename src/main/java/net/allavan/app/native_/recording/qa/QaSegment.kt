package net.allavan.app.native_.recording.qa

/**
 * One recording segment in the marker.
 */
data class QaSegment(
    val segmentId: Long,
    val sizeBytes: Long,
    val durationMs: Long?,
    /** Optional longest-speech duration per segment. */
    val longestSpeechMs: Long? = null,
)
