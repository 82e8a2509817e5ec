package net.allavan.app.native_.recording.orchestrator

/**
 * 一次 Session 的上下文：起始时间与监听 session id，两者均可为空。
 */
data class OrchestratorSessionContext(
    val sessionStartedAtMs: Long?,
    val listeningSessionId: String?,
)
