package net.allavan.app.native_.recording.qa

/**
 * QA 场景 marker。
 */
data class QaScenarioMarker(
    val schemaVersion: Int = 1,
    val runId: String,
    /** 场景状态,如 "completed"。 */
    val status: String,
    val recordingId: String? = null,
    val startedAtMs: Long? = null,
    val endedAtMs: Long? = null,
    val segments: List<QaSegment> = emptyList(),
    val events: List<QaEvent> = emptyList(),
    /** 场景失败原因码。 */
    val errorCode: String? = null,
)
