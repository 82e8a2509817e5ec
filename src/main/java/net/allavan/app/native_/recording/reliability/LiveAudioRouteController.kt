package net.allavan.app.native_.recording.reliability

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log

private const val TAG = "RouteEnforcer"

/**
 * 基于 [AudioManager] 的音频输入路由 / 设备观察实现。
 *
 * setCommunicationDevice 可能抛异常，捕获后视为选择失败。
 */
class LiveAudioRouteController(
    private val audioManager: AudioManager,
) : AudioRouteController {
    override fun registerDeviceCallback(callback: AudioDeviceCallback) {
        // 不传 handler。
        audioManager.registerAudioDeviceCallback(callback, null)
    }

    override fun unregisterDeviceCallback(callback: AudioDeviceCallback) {
        audioManager.unregisterAudioDeviceCallback(callback)
    }

    override fun currentInputRoute(): RouteInfo? {
        // On API 31 and above, the communication device is used. If it is null, the result is the
        // built-in mic, which may itself be null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val device = audioManager.communicationDevice
            if (device == null) return builtInFallback()
            if (device.isSource) return device.toRouteInfo()
            // Android lists outputs there, so the input of the same type is the route (a headset's
            // SCO); with none, e.g. for the speaker, it falls through to the first listed input.
            audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.type == device.type }
                ?.let { return it.toRouteInfo() }
        }
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        // This path is used below API 31 and for an output with no input of its type. It returns
        // null when no inputs are listed.
        return inputs.firstOrNull()?.toRouteInfo()
    }

    override fun availableInputs(): List<RouteInfo> =
        audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).map { it.toRouteInfo() }

    override fun selectInput(target: MicTarget): Boolean = when (target) {
        MicTarget.BuiltIn -> selectBuiltIn()
        MicTarget.Bluetooth -> selectBluetooth()
    }

    /**
     * 匹配 [AudioDeviceInfo.TYPE_BUILTIN_MIC]；找不到时视为成功。API 31 以下
     * 没有 `setCommunicationDevice`，改为停止 BT SCO。
     */
    private fun selectBuiltIn(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            // The result of setCommunicationDevice is returned as-is. Having no built-in mic at
            // all still counts as accepted. setCommunicationDevice takes an output from
            // availableCommunicationDevices: the built-in earpiece or speaker, whose capture is the
            // built-in mic; with neither listed the selection fails.
            devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }?.let { _ ->
                val target = audioManager.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                } ?: return@let false
                try {
                    audioManager.setCommunicationDevice(target)
                } catch (e: Exception) {
                    Log.w(TAG, "selectBuiltIn: setCommunicationDevice 失败", e)
                    false
                }
            } ?: true
        } else {
            // This always returns true, so callers cannot learn from it whether the route actually
            // changed.
            @Suppress("DEPRECATION")
            audioManager.stopBluetoothSco()
            true
        }

    /**
     * 匹配 [AudioDeviceInfo.TYPE_BLUETOOTH_SCO] 通信设备；API 31 以下改为启动 BT SCO。
     */
    private fun selectBluetooth(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // setCommunicationDevice takes the headset's SCO output from this list, not its input.
            val devices = audioManager.availableCommunicationDevices
            val target = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            if (target == null) {
                Log.w(TAG, "selectBluetooth: 无可用蓝牙输入设备")
                false
            } else {
                try {
                    audioManager.setCommunicationDevice(target)
                } catch (e: Exception) {
                    Log.w(TAG, "selectBluetooth: setCommunicationDevice 失败", e)
                    false
                }
            }
        } else {
            val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            // startBluetoothSco is only called when an SCO input is listed. A true result only
            // means the request was issued.
            val hasBt = inputs.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            if (hasBt) {
                @Suppress("DEPRECATION")
                audioManager.startBluetoothSco()
                true
            } else {
                Log.w(TAG, "selectBluetooth (API<31): 无可用蓝牙输入设备")
                false
            }
        }

    private fun builtInFallback(): RouteInfo? =
        audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            ?.toRouteInfo()
}
