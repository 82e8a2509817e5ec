/*
 * Keeps one wake-up alarm that fires WearDeadManSwitchAlarmReceiver if heartbeats stop. Each
 * scheduleHeartbeat moves the deadline to now plus the lease, and cancelHeartbeat removes both the
 * alarm and any posted notification. Every PendingIntent comes from buildPendingIntent with the
 * same component, action and request code, so they all match one alarm regardless of the elapsedMs
 * extra. The clock can be injected and defaults to elapsedRealtime, which matches the
 * ELAPSED_REALTIME_WAKEUP alarm type.
 */
package net.allavan.app.wear.recording

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationManagerCompat

import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.recording.reliability.DeadManSwitchNotifier

/// 手表端 Dead man switch 通知（AlarmManager + NotificationManagerCompat）。
///
/// 实现要点：
/// • 单例通知 + 单一闹钟；每次续录调用 cancel + set 让最新一次心跳支配到点时间。
/// • `elapsedRealtime` 不被系统时间调整影响；
///   手表时区变化、NTP 校正都不会让本地提醒漂移。
/// • 闹钟接收器 [WearDeadManSwitchAlarmReceiver] 触发时不依赖 UI。
class WearDeadManSwitchNotifier(
    private val context: Context,
    private val elapsedClock: () -> Long = { SystemClock.elapsedRealtime() }
) : DeadManSwitchNotifier {

    private val alarmManager: AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    override fun scheduleHeartbeat(elapsedMs: Long, leaseSeconds: Long) {
        // PendingIntent matching ignores extras, so this finds the previously scheduled alarm
        // whatever elapsedMs it carried.
        val stale = buildPendingIntent(elapsedMs)
        if (stale != null) {
            alarmManager.cancel(stale)
        }

        // The deadline is in elapsed-realtime ms: with the clock at 1_000_000 and leaseSeconds 90,
        // triggerMs is 1_090_000. elapsedMs only travels as the extra.
        val triggerMs = elapsedClock() + leaseSeconds * 1_000L
        // FLAG_UPDATE_CURRENT writes the new elapsedMs into the existing PendingIntent. If none is
        // returned, the earlier alarm stays cancelled and nothing is scheduled.
        val pendingIntent = buildPendingIntent(elapsedMs) ?: run {
            log.warn("scheduleHeartbeat: PendingIntent 构建失败")
            return
        }

        val canScheduleExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager.canScheduleExactAlarms()
        } else {
            // Android 11 及以下调度 exact alarm 无需额外授权。
            true
        }

        try {
            if (canScheduleExact) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerMs,
                    pendingIntent
                )
            } else {
                // 用户在 Android 12+ 上没有授予 SCHEDULE_EXACT_ALARM：
                // 退化为非精确 alarm（Doze 期间可能延后，但仍能触发）。
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerMs,
                    pendingIntent
                )
            }
            log.debug(
                "scheduleHeartbeat",
                mapOf(
                    "leaseSeconds" to leaseSeconds,
                    "elapsedMs" to elapsedMs,
                    "exact" to canScheduleExact
                )
            )
        } catch (error: SecurityException) {
            // A SecurityException from the exact call falls back to an inexact alarm with the same
            // trigger time.
            log.warn(
                "exact alarm 调度被拒，降级为 inexact alarm",
                mapOf("message" to (error.message ?: ""))
            )
            // exact alarm 被拒时退化为非精确 alarm。
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerMs,
                pendingIntent
            )
        }
    }

    override fun cancelHeartbeat() {
        // The 0 extra does not affect matching, so this cancels whatever alarm scheduleHeartbeat
        // set.
        val pending = buildPendingIntent(elapsedMs = 0L)
        if (pending != null) {
            alarmManager.cancel(pending)
        }
        // 已经投递的 dead man switch 通知也一并清除——alarm 已取消，旧通知已无意义。
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(WearDeadManSwitchNotifier.NOTIFICATION_ID)
        log.debug("cancelHeartbeat")
    }

    private fun buildPendingIntent(elapsedMs: Long): PendingIntent? {
        val intent = Intent(context, WearDeadManSwitchAlarmReceiver::class.java).apply {
            action = WearDeadManSwitchAlarmReceiver.ACTION_FIRE
            putExtra(WearDeadManSwitchAlarmReceiver.EXTRA_ELAPSED_MS, elapsedMs)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 0 with an explicit receiver gives every call the same identity, so setting
        // an alarm again replaces the earlier one.
        return PendingIntent.getBroadcast(context, 0, intent, flags)
    }

    companion object {
        const val CHANNEL_ID: String = "allavan.wear.recording_alerts"
        const val NOTIFICATION_ID: Int = 1214606593
    }
}

/**
 * Package-level logger; the receiver's log calls resolve to this too.
 */
internal val log = AppLog.tag("wear.dead_man_switch")
