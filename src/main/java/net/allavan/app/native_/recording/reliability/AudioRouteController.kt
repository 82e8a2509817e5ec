package net.allavan.app.native_.recording.reliability

import android.media.AudioDeviceCallback

/**
 * 麦克风路由抽象。接口级别抽象以便单测。
 */
interface AudioRouteController {
    /** 订阅音频设备变化（插入/移除）。 */
    fun registerDeviceCallback(callback: AudioDeviceCallback)

    /** 退订音频设备变化。 */
    fun unregisterDeviceCallback(callback: AudioDeviceCallback)

    /** 当前录音的输入设备；取不到返回 null。 */
    fun currentInputRoute(): RouteInfo?

    /** 当前可用的输入设备列表。 */
    fun availableInputs(): List<RouteInfo>

    /**
     * 按目标选择输入路由。
     *
     * @return true 表示设备选择已被接受；**不**表示路由已真实生效。
     */
    fun selectInput(target: MicTarget): Boolean
}
