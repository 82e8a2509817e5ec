/*
 * Watches capture configuration snapshots and calls back once the current session has stayed
 * silenced for a confirmation delay. start stores the callback under the lock and subscribes to
 * the source. Each change either cancels a pending confirmation, when the session is not silenced,
 * or launches one coroutine that waits, rechecks the source's latest snapshots and then invokes
 * the callback. The notified flag blocks repeats until a non-silenced snapshot resets it, and stop
 * clears all of this state and unsubscribes.
 */
package net.allavan.app.native_.recording.reliability

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "CaptureSilenceMonitor"

/**
 * 监听录音配置变化，判断本会话的采集是否被系统静音。
 *
 * **防抖确认**：静音状态需持续 `[confirmDelayMs]` 才回调；窗口内若该会话再收到非静音快照
 * 则取消确认，单帧毛刺不触发回调。
 */
class CaptureSilenceMonitor(
    private val source: CaptureConfigSource,
    private val currentSessionId: () -> Int,
    private val scope: CoroutineScope,
    private val confirmDelayMs: Long = DEFAULT_CONFIRM_DELAY_MS,
) {
    /**
     * Guards callback, confirmJob and notified, which both the source's change callback and the
     * launched coroutine read and write.
     */
    private val lock = Any()

    private var callback: (() -> Unit)? = null

    private var confirmJob: Job? = null

    /** 防止同一段静音内重复触发回调。 */
    private var notified = false

    /**
     * 启动静音监听。[onSilenced] **仅**在防抖确认后触发：本会话被系统静音持续
     * `[confirmDelayMs]` 仍未恢复才回调。
     */
    fun start(onSilenced: () -> Unit) {
        synchronized(lock) {
            // Restarting cancels any pending confirmation and resets notified before the new
            // callback is stored.
            stopLocked()
            callback = onSilenced
        }
        source.register { snapshots -> onConfigsChanged(snapshots) }
        Log.d(TAG, "started [confirmDelayMs=$confirmDelayMs]")
    }

    /** 停止监听并清除回调。 */
    fun stop() {
        synchronized(lock) { stopLocked() }
        source.unregister()
    }

    private fun stopLocked() {
        confirmJob?.cancel()
        confirmJob = null
        callback = null
        notified = false
    }

    private fun onConfigsChanged(snapshots: List<CaptureConfigSnapshot>) {
        synchronized(lock) {
            // Changes that arrive after stop are ignored because the callback is null.
            if (callback == null) return
            val silent = isOwnCaptureSilenced(snapshots)
            if (!silent) {
                // 防抖：窗口内若该会话恢复则取消确认。
                confirmJob?.cancel()
                confirmJob = null
                notified = false
                return
            }
            // Only one confirmation is pending at a time, so further silenced snapshots do not
            // restart the timer and the window counts from the first one.
            if (notified || confirmJob != null) return
            confirmJob = scope.launch {
                delay(confirmDelayMs)
                val cb: (() -> Unit)?
                synchronized(lock) {
                    confirmJob = null
                    // If stop ran during the delay, the callback is null and nothing fires.
                    if (callback == null || notified) return@launch
                    // 窗口末段复核：仍被静音才确认。
                    if (!isOwnCaptureSilenced(source.current())) return@launch
                    notified = true
                    cb = callback
                }
                // 采集被框架静音，在诊断日志中留痕。
                Log.w(
                    TAG,
                    "capture_silenced [sessionId=${currentSessionId()}] —— 框架正在给我们喂零，" +
                        "麦克风已不在我们手上（焦点事件对此完全无感）",
                )
                // The callback runs after the lock is released.
                cb?.invoke()
            }
        }
    }

    private fun isOwnCaptureSilenced(snapshots: List<CaptureConfigSnapshot>): Boolean {
        val sessionId = currentSessionId()
        // Session id 0 counts as no session, so nothing is reported as silenced. With id 5, a
        // snapshot (5, true) matches, but (6, true) does not.
        if (sessionId == 0) return false
        return snapshots.any { it.sessionId == sessionId && it.silenced }
    }

    companion object {
        /** 静音确认的防抖窗口（毫秒）：静音持续该时长才触发回调。 */
        const val DEFAULT_CONFIRM_DELAY_MS: Long = 400L
    }
}
