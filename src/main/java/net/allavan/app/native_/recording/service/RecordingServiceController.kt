/*
 * Drives the recording foreground service and its ongoing notification, starting it for a single
 * recordingId.
 */
package net.allavan.app.native_.recording.service

import net.allavan.app.native_.recording.model.RecordingState

/**
 * 录音前台服务与通知的控制接口。
 */
interface RecordingServiceController {
    fun startService(recordingId: String)

    fun stopService()

    /** 按 [state] 更新进行中通知。 */
    fun updateNotification(state: RecordingState)

    fun cancelNotification()
}
