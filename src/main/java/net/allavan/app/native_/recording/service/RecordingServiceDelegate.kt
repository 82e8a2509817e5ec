package net.allavan.app.native_.recording.service

/**
 * 录音前台服务的业务回调接口。
 */
interface RecordingServiceDelegate {
    /** 请求停止录音时回调。 */
    fun onStopRequested()
}
