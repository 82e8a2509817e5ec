/*
 * Decides, once per notification tap, whether the app should start listening. Notifiers put a
 * source string and a creation time into the launch intent. consumeLaunchIntent strips both
 * extras, then accepts the intent only if both extras were present, the age is within the TTL and
 * the time differs from the last accepted one stored in SharedPreferences.
 */
package net.allavan.app.wear.recording

import android.content.Context
import android.content.Intent

import net.allavan.app.native_.logging.AppLog

/// 通知点击唤起 App 时携带的“开始聆听”动作，由 Activity 取用并清除。
///
/// 两类通知分别携带不同 source：中断告警走 [SOURCE_INTERRUPTION_ALERT]，
/// dead switch 关机横幅走 [SOURCE_DEAD_SWITCH_NOTIFICATION]。
///
/// nonce 由 `created_at_ms` 兼任：消费一次就把该 nonce 写入 SharedPreferences，
/// 之后同一 nonce 再次出现即放弃。
object WearPendingListeningActionStore {

    const val EXTRA_LISTENING_ACTION_SOURCE = "allavan.wear.listening.action.source"
    const val EXTRA_LISTENING_ACTION_CREATED_AT_MS = "allavan.wear.listening.action.created_at_ms"
    const val SOURCE_INTERRUPTION_ALERT = "interruptionAlert"

    /// dead switch 关机横幅通知点击的来源。
    const val SOURCE_DEAD_SWITCH_NOTIFICATION = "deadSwitchNotification"

    private const val PREFS_NAME = "allavan_wear_pending_listening_action"
    private const val KEY_LAST_CONSUMED_NONCE = "last_consumed_launch_nonce"

    /// 启动 intent 的最长可接受年龄（毫秒）。超出即视为陈旧。
    const val LAUNCH_INTENT_TTL_MS = 600_000L

    private val log: AppLog = AppLog.tag("wear.pending_listening_action")

    /// 判定并清除通知启动 intent。intent extras 一律先清掉；超过 [LAUNCH_INTENT_TTL_MS]
    /// 或创建时间晚于 `nowMs` 的视为无效（`false`），已消费过的 nonce 同样返回 `false`。
    fun consumeLaunchIntent(
        context: Context,
        intent: Intent,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean {
        val source = intent.getStringExtra(EXTRA_LISTENING_ACTION_SOURCE)
        // A missing timestamp becomes null and is rejected below instead of being read as 0.
        val createdAtMs = if (!intent.hasExtra(EXTRA_LISTENING_ACTION_CREATED_AT_MS)) null
        else intent.getLongExtra(EXTRA_LISTENING_ACTION_CREATED_AT_MS, 0L)
        // Extras are removed before any check, so the same Intent object cannot trigger listening
        // again, even when this call rejects it.
        intent.removeExtra(EXTRA_LISTENING_ACTION_SOURCE)
        intent.removeExtra(EXTRA_LISTENING_ACTION_CREATED_AT_MS)
        val launchSource = source ?: return false
        val nonce = createdAtMs ?: return false
        // 拒绝陈旧 / 未来时刻 intent。
        val ageMs = nowMs - nonce
        // Example: created at 1_000 and now 601_001 gives age 600_001, which is rejected; an age
        // of exactly 600_000 passes; now 999 gives age -1, which is rejected as a future time.
        if (ageMs < 0 || ageMs > LAUNCH_INTENT_TTL_MS) {
            log.debug(
                "陈旧或未来时刻的启动 intent，忽略",
                mapOf("ageMs" to ageMs),
            )
            return false
        }
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // 用 nonce 去重，同一条 intent 只消费一次
        if (prefs.getLong(KEY_LAST_CONSUMED_NONCE, -1L) == nonce) {
            log.debug("nonce 已消费过，忽略重投", mapOf("nonce" to nonce))
            return false
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a second call in the same process already sees this nonce.
        prefs.edit().putLong(KEY_LAST_CONSUMED_NONCE, nonce).apply()
        log.info("通知点击要求开始聆听", mapOf("source" to launchSource))
        return true
    }
}
