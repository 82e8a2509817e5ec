package net.allavan.app.native_.recording.orchestrator

/** 段封口快照。 */
data class SegmentClosedInfo(
    val recordingId: String,
    val segmentId: Long,
    val finalPath: String,
    val durationMs: Long,
    val sizeBytes: Long,
)
