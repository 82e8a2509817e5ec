/*
 * Foreground service that keeps the microphone while recording. Any start command without the stop
 * action promotes the service to foreground with the ongoing notification. The stop action only
 * forwards to the delegate. The delegate and the notification state are volatile companion fields,
 * so they outlive each service instance and must be set before a start needs them.
 * buildNotification takes its state as a parameter, so the notification can also be rebuilt
 * outside onStartCommand.
 */
package net.allavan.app.wear.recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import net.allavan.app.native_.recording.model.RecordingState
import net.allavan.app.native_.recording.service.RecordingServiceDelegate
import net.allavan.app.wear.R

/// 录音期间持有麦克风的前台服务（类型 microphone）。通知带「停止」按钮，
/// 点按后经 [setDelegate] 注入的 [RecordingServiceDelegate] 停录。
class WearRecordingService : Service() {

    /**
     * Binding is refused; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This path neither promotes the service to foreground nor calls stopSelf; a missing
        // delegate makes the tap do nothing.
        if (intent?.action == ACTION_STOP) {
            delegate?.onStopRequested()
            return START_NOT_STICKY
        }
        // Reads notificationState at start, so starting while Recovering shows the recovering
        // texts.
        startForeground(
            NOTIFICATION_ID,
            buildNotification(this, notificationState),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    companion object {
        const val NOTIFICATION_ID = 1214606595
        private const val CHANNEL_ID = "allavan.wear.recording"
        private const val ACTION_STOP = "net.allavan.app.wear.action.STOP_RECORDING"

        @Volatile private var delegate: RecordingServiceDelegate? = null

        /** The state the ongoing notification shows; the controller keeps it current. */
        @Volatile internal var notificationState: RecordingState = RecordingState.Recording

        fun setDelegate(delegate: RecordingServiceDelegate?) {
            this.delegate = delegate
        }

        internal fun buildNotification(context: Context, state: RecordingState): Notification {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists only updates its name, so every build can
            // safely make this call.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.recording_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            // Recovering has its own title and body; every other state, Idle included, shows the
            // active texts.
            val recovering = state == RecordingState.Recovering
            // Same request code and same intent on every build, so the system hands back one
            // matching PendingIntent; FLAG_IMMUTABLE stops its intent from being changed.
            val stop = PendingIntent.getService(
                context,
                NOTIFICATION_ID,
                Intent(context, WearRecordingService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // setOngoing keeps the notification from being swiped away while the service runs.
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(
                    context.getString(
                        if (recovering) R.string.recording_notification_title_recovering
                        else R.string.recording_notification_title_active,
                    ),
                )
                .setContentText(
                    context.getString(
                        if (recovering) R.string.recording_notification_body_recovering
                        else R.string.recording_notification_body_active,
                    ),
                )
                .setOngoing(true)
                .addAction(0, context.getString(R.string.recording_notification_action_stop), stop)
                .build()
        }
    }
}
