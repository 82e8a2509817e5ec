package net.allavan.app.native_.recording.reliability

/**
 * 录音配置来源抽象（单测接缝）。
 */
interface CaptureConfigSource {
    /** 当前（最新）录音配置快照列表。 */
    fun current(): List<CaptureConfigSnapshot>

    /** 订阅录音配置变化（[onChanged] 在变化时被调用）。 */
    fun register(onChanged: (List<CaptureConfigSnapshot>) -> Unit)

    /** 取消订阅。 */
    fun unregister()
}
