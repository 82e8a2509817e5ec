package net.allavan.app.native_.recording.capture

/**
 * `AudioCapture` 可 catch 的错误类别（sealed class）：
 * - **NotCapturing**：未在捕获状态调用 [AudioCapture.stopAndFlush]
 * - **AlreadyCapturing**：已在捕获状态调用 [AudioCapture.start]
 * - **HardwareError**：录音硬件 / 权限错
 * - **CodecError**：AAC 编码器错
 * - **IoError**：ADTS 落盘 IO 错
 */
internal sealed class AudioCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** 录音硬件 / 权限错。 */
    class HardwareError(message: String, cause: Throwable? = null) :
        AudioCaptureException(message, cause)

    /** AAC 编码 / configure 错。 */
    class CodecError(message: String, cause: Throwable? = null) :
        AudioCaptureException(message, cause)

    /** ADTS 落盘 IO 错。 */
    class IoError(message: String, cause: Throwable? = null) :
        AudioCaptureException(message, cause)

    /** 未在捕获状态调用 [AudioCapture.stopAndFlush]。 */
    class NotCapturing : AudioCaptureException("AudioCapture 未在采集中，请先调用 start()")

    /** 已在捕获状态调用 [AudioCapture.start]。 */
    class AlreadyCapturing : AudioCaptureException("AudioCapture 已在采集中，请先调用 stopAndFlush()")
}
