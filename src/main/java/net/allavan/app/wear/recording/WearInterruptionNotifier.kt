/*
 * Shows one high-priority, auto-cancelling alert when a recording is interrupted, in either an
 * unresolved or a terminal form, and lets callers cancel that alert or the dead-switch shutdown
 * banner. Both post methods first cancel the banner, then go through post. post recreates the
 * channel, builds the notification on the channel shared with WearDeadManSwitchNotifier, and posts
 * it under the single NOTIFICATION_ID. Tapping the alert opens WearMainActivity with a source tag
 * and a creation time taken from nowMs, which WearPendingListeningActionStore.consumeLaunchIntent
 * later checks. Cancel failures and a refused notification permission are logged rather than
 * thrown.
 */
package net.allavan.app.wear.recording

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.recording.reliability.InterruptionNotifier
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.WearMainActivity

/// [InterruptionNotifier] 的 Wear OS 实现：弹通知 + 分配稳定的通知 ID。
///
/// 两类通知共用同一个通知 ID（[NOTIFICATION_ID]），后写覆盖前写。点通知时 PendingIntent
/// 直接唤回 `WearMainActivity`。
///
/// 权限说明：POST_NOTIFICATIONS 被拒时 notify 会抛 SecurityException，这里只记日志不再上抛。
class WearInterruptionNotifier(
    private val context: Context,
    private val nowMs: () -> Long = System::currentTimeMillis,
) : InterruptionNotifier {

    private val log: AppLog = AppLog.tag("wear.interruption_notifier")

    override suspend fun postUnresolved(recordingId: String) {
        // Cancelling the banner first means the banner and this alert are not shown together.
        dismissDeadSwitchBanner()
        post(
            recordingId = recordingId,
            title = context.getString(R.string.interruption_unresolved_title),
            body = context.getString(R.string.interruption_unresolved_body),
            logKind = "unresolved",
        )
    }

    /**
     * reason only reaches the log kind, e.g. reason "x" logs kind "terminal[x]"; the title and
     * body are the same fixed strings for every reason.
     */
    override suspend fun postTerminal(recordingId: String, reason: String) {
        dismissDeadSwitchBanner()
        post(
            recordingId = recordingId,
            title = context.getString(R.string.interruption_terminal_title),
            body = context.getString(R.string.interruption_terminal_body),
            logKind = "terminal[$reason]",
        )
    }

    /// 撤销 dead switch 关机横幅（通知 ID 1214606593）；失败只记日志。
    override suspend fun dismissDeadSwitchBanner() {
        runCatching {
            // This is the dead-man-switch notifier's ID, not this class's, so it removes that
            // notifier's banner.
            NotificationManagerCompat.from(context).cancel(WearDeadManSwitchNotifier.NOTIFICATION_ID)
        }.onFailure { error ->
            log.warn("撤销 dead switch 横幅失败", mapOf("message" to error.message))
        }
    }

    /// 撤销此前投递的中断告警；失败只记日志。
    override fun dismissInterruptionAlert() {
        runCatching {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }.onFailure { error ->
            log.warn("撤销中断告警失败", mapOf("message" to error.message))
        }
    }

    private fun post(recordingId: String, title: String, body: String, logKind: String) {
        // Runs on every post, so the channel exists before notify even if nothing else has created
        // it yet; re-creating an existing channel only refreshes its name and description.
        ensureChannel()
        // The channel ID is shared with WearDeadManSwitchNotifier, so the user's settings for that
        // channel govern both kinds of notification.
        val notification = NotificationCompat.Builder(context, WearDeadManSwitchNotifier.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(buildContentIntent())
            .build()
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            log.debug("已投递中断告警", mapOf("rid" to recordingId, "kind" to logKind))
        } catch (e: SecurityException) {
            log.warn(
                "通知权限不足，中断告警投递失败",
                mapOf("rid" to recordingId, "kind" to logKind, "message" to e.message.orEmpty()),
            )
        }
    }

    private fun ensureChannel() {
        val channel = NotificationChannel(
            WearDeadManSwitchNotifier.CHANNEL_ID,
            WearDeadManSwitchCopy.channelName(context),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = WearDeadManSwitchCopy.channelDescription(context)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /// 点击通知打开 `WearMainActivity`，并带上来源与创建时刻（兼作 nonce），
    /// 由 [WearPendingListeningActionStore.consumeLaunchIntent] 消费。
    private fun buildContentIntent(): PendingIntent {
        val intent = Intent(context, WearMainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP
            // reuses a running top instance, which then receives the intent through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(
                WearPendingListeningActionStore.EXTRA_LISTENING_ACTION_SOURCE,
                WearPendingListeningActionStore.SOURCE_INTERRUPTION_ALERT,
            )
            // The timestamp is taken when the notification is built and later serves as the
            // one-time nonce, so each post gets a fresh one.
            putExtra(
                WearPendingListeningActionStore.EXTRA_LISTENING_ACTION_CREATED_AT_MS,
                nowMs(),
            )
        }
        // With the same request code each time, FLAG_UPDATE_CURRENT replaces the extras of any
        // existing PendingIntent, so a tap carries the latest alert's timestamp; FLAG_IMMUTABLE
        // stops other apps from filling in the intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, NOTIFICATION_ID, intent, flags)
    }

    companion object {
        /**
         * Serves as both the notification ID and the PendingIntent request code.
         */
        const val NOTIFICATION_ID = 1214606594
    }
}
