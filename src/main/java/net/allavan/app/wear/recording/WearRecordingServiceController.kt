/*
 * Implements RecordingServiceController for the watch by starting and stopping
 * WearRecordingService through explicit intents and by posting or cancelling its notification
 * under WearRecordingService.NOTIFICATION_ID. updateNotification first stores the state on
 * WearRecordingService.notificationState and then posts a notification built from that same state.
 */
package net.allavan.app.wear.recording

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import net.allavan.app.native_.recording.model.RecordingState
import net.allavan.app.native_.recording.service.RecordingServiceController

/// [RecordingServiceController] 的 Wear 实现：启停 [WearRecordingService]，并维护其进行中通知。
class WearRecordingServiceController(private val context: Context) : RecordingServiceController {

    override fun startService(recordingId: String) {
        // recordingId is not put into the intent. On API 26 and later this starts a foreground
        // service, which must promote itself to the foreground soon after starting.
        ContextCompat.startForegroundService(context, Intent(context, WearRecordingService::class.java))
    }

    override fun stopService() {
        context.stopService(Intent(context, WearRecordingService::class.java))
    }

    override fun updateNotification(state: RecordingState) {
        // Stored before notify, so the state is kept even when the notify call below throws.
        WearRecordingService.notificationState = state
        // Without the notification permission the ongoing notification is simply not shown.
        runCatching {
            NotificationManagerCompat.from(context).notify(
                WearRecordingService.NOTIFICATION_ID,
                WearRecordingService.buildNotification(context, state),
            )
        }
    }

    override fun cancelNotification() {
        // Same id as updateNotification, so this removes the notification that method posted.
        NotificationManagerCompat.from(context).cancel(WearRecordingService.NOTIFICATION_ID)
    }
}
