package net.allavan.app.native_.recording.reliability

/// 录制心跳协议
///
/// 测试可注入 mock，生产用 RecordingHeartbeat。
interface RecordingHeartbeatProtocol {
    /// 录制期间定时续约 lease
    /// @param recordingId 当前段 id
    fun start(recordingId: String)

    /// 停止续约
    fun stop()

    /// 空对象：测试/游离场景用。
    object NoOp : RecordingHeartbeatProtocol {
        // Both calls do nothing, so start and stop may be called in any order or repeatedly.
        override fun start(recordingId: String) {}
        override fun stop() {}
    }
}
