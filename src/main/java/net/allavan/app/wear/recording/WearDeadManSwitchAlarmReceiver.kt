/*
 * Runs when the heartbeat alarm fires and posts a high-priority notification unless the recording
 * layer reports it is still recording or recovering. The alarm intent carries the heartbeat's
 * elapsedMs extra, which only shapes the notification text. The live phase is read from
 * WearRecordingLayer's current snapshot at delivery time. It shares CHANNEL_ID and NOTIFICATION_ID
 * with WearDeadManSwitchNotifier, so cancelHeartbeat there removes a notification posted here, and
 * each firing replaces the previous one.
 */
package net.allavan.app.wear.recording

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import net.allavan.app.native_.recording.model.RecordingState
import net.allavan.app.native_.recording.presentation.ListeningPresentationSnapshot
import net.allavan.app.wear.ui.WearMainActivity

/// 手表心跳 dead man switch 闹钟接收器：闹钟到点且录音层不处于 Recording / Recovering
/// 时投递高优先级本地通知，引导用户回表恢复。
///
/// 调度 + 接收放在 BroadcastReceiver 里，即使 UI 完全不在，闹钟到点仍能把系统通知投递出去。
class WearDeadManSwitchAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored; the notifier's buildPendingIntent always sets ACTION_FIRE.
        if (intent.action != ACTION_FIRE) return
        // A missing extra reads as 0, which WearDeadManSwitchCopy.body turns into the just-now
        // text.
        val elapsedMs = intent.getLongExtra(
            EXTRA_ELAPSED_MS,
            0L
        )
        log.warn("Dead man switch fired", mapOf("elapsedMs" to elapsedMs))

        // A null snapshot leaves phase null, which counts as inactive, so the notification is
        // still posted.
        val snapshot: ListeningPresentationSnapshot? = WearRecordingLayer.snapshots.value
        val phase = snapshot?.phase
        val isActive = phase == RecordingState.Recording ||
            phase == RecordingState.Recovering
        if (isActive) {
            // 录音层仍活跃：视为误报，不投递。
            log.info(
                "dead man switch 误报（录音层仍活跃），不投递",
                mapOf(
                    "phase" to phase.wire
                )
            )
            return
        }

        val manager = NotificationManagerCompat.from(context)
        // Android 8+ 强制 NotificationChannel；CHANNEL_ID 注册过一次会幂等。
        val channel = NotificationChannel(
            WearDeadManSwitchNotifier.CHANNEL_ID,
            WearDeadManSwitchCopy.channelName(context),
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = WearDeadManSwitchCopy.channelDescription(context)
        // Registering an existing channel ID again updates its name and description but keeps any
        // importance the user has changed.
        val systemManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        systemManager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(
            context,
            WearDeadManSwitchNotifier.CHANNEL_ID
        )
            // small icon 占位：使用系统 ic_dialog_info，独立于 host 应用的图标。
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(
                WearDeadManSwitchCopy.title(context)
            )
            .setContentText(
                WearDeadManSwitchCopy.body(context, elapsedMs)
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(buildResumePendingIntent(context))
            .build()

        // Posting with the fixed NOTIFICATION_ID replaces an earlier dead man switch notification
        // instead of stacking a new one.
        try {
            manager.notify(WearDeadManSwitchNotifier.NOTIFICATION_ID, notification)
        } catch (error: SecurityException) {
            // POST_NOTIFICATIONS 未授权时 notify 会抛 SecurityException。
            log.warn(
                "通知权限不足，dead man switch 通知投递失败",
                mapOf(
                    "message" to (error.message ?: "")
                )
            )
        }
    }

    /// 构造点击通知后跳到 WearMainActivity 的 PendingIntent。
    private fun buildResumePendingIntent(context: Context): PendingIntent {
        // 显式 Intent 指向 WearMainActivity。
        val activityIntent = Intent(context, WearMainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // 标记触发源为 dead man switch 通知，供 UI 区分。
            putExtra(
                WearPendingListeningActionStore.EXTRA_LISTENING_ACTION_SOURCE,
                WearPendingListeningActionStore.SOURCE_DEAD_SWITCH_NOTIFICATION
            )
            // The timestamp is taken when the alarm fires and the notification is built, not when
            // the user taps it.
            putExtra(
                WearPendingListeningActionStore.EXTRA_LISTENING_ACTION_CREATED_AT_MS,
                System.currentTimeMillis()
            )
        }
        // Request code NOTIFICATION_ID plus FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // firings while refreshing its extras, so the created-at value follows the latest
        // notification.
        return PendingIntent.getActivity(
            context,
            WearDeadManSwitchNotifier.NOTIFICATION_ID,
            activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        const val ACTION_FIRE: String = "net.allavan.app.wear.DEAD_MAN_SWITCH_FIRE"
        /**
         * Holds the elapsedMs passed to scheduleHeartbeat, not a trigger time.
         */
        const val EXTRA_ELAPSED_MS: String = "elapsed_ms"
    }
}
