/*
 * Reports audio input route changes upward. While started, a device callback registered through
 * routeController fires on every device addition or removal. It reads the current input route and
 * whether any available input has the BluetoothHFP port type, then passes both to onRouteChanged.
 * The running flag makes repeated start or stop calls no-ops, so the callback is registered at
 * most once. The top-level helpers convert AudioDeviceInfo into RouteInfo using fixed port type
 * strings.
 */
package net.allavan.app.native_.recording.reliability

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.util.Log

/// 路由门卫 — 监听 AudioDeviceCallback 设备变化
///
/// 设备增减时读取当前输入路由，并检查是否有 BluetoothHFP 输入可用，回调给上层
class RouteEnforcer(
    private val routeController: AudioRouteController,
    private val onRouteChanged: (Map<String, Any?>, Boolean) -> Unit,
) {
    private var running = false

    /**
     * One callback instance lives for the whole object, so unregister receives the same object
     * that was registered.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            handleDeviceChange()
        }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            handleDeviceChange()
        }
    }

    /// 开始监听设备变化
    fun start() {
        if (running) return
        running = true
        routeController.registerDeviceCallback(deviceCallback)
        Log.d("RouteEnforcer", "RouteEnforcer.start: 已注册设备回调")
    }

    /// 停止监听
    fun stop() {
        if (!running) return
        running = false
        routeController.unregisterDeviceCallback(deviceCallback)
        Log.d("RouteEnforcer", "RouteEnforcer.stop: 已注销设备回调")
    }

    /// 便捷方法：选麦（转发给 routeController）
    fun selectInput(target: MicTarget): Boolean = routeController.selectInput(target)

    /// 设备变化时上报当前输入路由与蓝牙 HFP 可用性
    private fun handleDeviceChange() {
        val current = routeController.currentInputRoute()
        // When no route is known, a placeholder with portType Unknown and an empty name is sent,
        // so listeners always get both keys.
        val currentMap = if (current != null) {
            mapOf("portType" to current.portType, "portName" to current.portName)
        } else {
            mapOf("portType" to "Unknown", "portName" to "")
        }
        // Matched by string only. For example, a connected BluetoothHFP input makes this true even
        // while the current route is the built-in mic.
        val btAvailable = routeController.availableInputs().any { it.portType == "BluetoothHFP" }
        Log.d("RouteEnforcer", "handleDeviceChange: portType=${currentMap["portType"]}, portName=${currentMap["portName"]}, btAvailable=$btAvailable")
        onRouteChanged(currentMap, btAvailable)
    }
}

/**
 * portName comes from productName converted to a String, and deviceId is the system device id.
 */
fun AudioDeviceInfo.toRouteInfo(): RouteInfo = RouteInfo(
    portType = typeToPortType(type),
    portName = productName.toString(),
    deviceId = id,
)

/**
 * TYPE_USB_HEADSET and TYPE_USB_DEVICE both become USBAudio. Any type not listed, such as
 * TYPE_BLUETOOTH_A2DP, becomes Unknown.
 */
fun typeToPortType(type: Int): String = when (type) {
    AudioDeviceInfo.TYPE_BUILTIN_MIC -> "MicrophoneBuiltIn"
    AudioDeviceInfo.TYPE_WIRED_HEADSET -> "HeadsetMic"
    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "USBAudio"
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BluetoothHFP"
    AudioDeviceInfo.TYPE_BUS -> "CarAudio"
    else -> "Unknown"
}

private const val TAG = "RouteEnforcer"
