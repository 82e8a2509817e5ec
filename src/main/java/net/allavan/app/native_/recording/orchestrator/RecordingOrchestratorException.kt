package net.allavan.app.native_.recording.orchestrator

/**
 * 录音编排相关错误类型。
 */
sealed class RecordingOrchestratorException(message: String) : IllegalStateException(message) {
    /** 磁盘空间不足；[freeMB] 为剩余空间。 */
    class DiskFull(val freeMB: Int) : RecordingOrchestratorException("磁盘空间不足，剩余 ${freeMB}MB")

    /** 麦克风权限未授予。 */
    class PermissionDenied : RecordingOrchestratorException("麦克风权限未授予")

    /** 启录前必填字段缺失。 */
    class PreconditionMissing(val field: String) : RecordingOrchestratorException("起录前置缺失：$field")

    /** 状态转移非法。 */
    class IllegalTransition(
        val from: String,
        val to: String,
        val recordingId: String,
    ) : RecordingOrchestratorException("非法状态转移：$from → $to（recordingId=$recordingId）")

    /**
     * 请求的 recordingId 与当前编排器管理的 recordingId 不匹配，
     * 或编排器当前没有活跃录音。
     */
    class NoActiveRecording(
        val requestedRecordingId: String,
        val currentState: String,
        val currentRecordingId: String?,
    ) : RecordingOrchestratorException(
        "无活跃录音或 id 不匹配：当前状态=$currentState, currentId=$currentRecordingId, " +
            "请求 id=$requestedRecordingId",
    )
}
