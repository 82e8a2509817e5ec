package net.allavan.app.native_.recording.capture

/**
 * 采集参数（默认 16kHz / 1ch / 48kbps）。
 */
internal data class AudioSettings(
    val sampleRate: Int = 16_000,
    val channels: Int = 1,
    val bitrateKbps: Int = 48,
)
