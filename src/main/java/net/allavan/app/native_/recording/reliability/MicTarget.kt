package net.allavan.app.native_.recording.reliability

/** 录音目标麦克风：内置或蓝牙。 */
enum class MicTarget { BuiltIn, Bluetooth }
