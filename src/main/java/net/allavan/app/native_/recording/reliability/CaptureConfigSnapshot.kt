package net.allavan.app.native_.recording.reliability

/**
 * 一份录音配置快照。
 *
 * @property sessionId 该录音配置所属的采集会话 id。
 * @property silenced 该会话的采集是否被系统静音。
 */
data class CaptureConfigSnapshot(val sessionId: Int, val silenced: Boolean)
