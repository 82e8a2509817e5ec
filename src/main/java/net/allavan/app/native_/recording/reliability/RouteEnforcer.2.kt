package net.allavan.app.native_.recording.reliability

import android.media.AudioDeviceInfo

fun AudioDeviceInfo.toRouteInfo(): RouteInfo = RouteInfo(
    portType = typeToPortType(type),
    portName = productName.toString(),
    deviceId = id,
)

/**
 * Both USB headset and generic USB device types map to one port type, and any unlisted type
 * becomes "Unknown".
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
