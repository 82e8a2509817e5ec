/*
 * Keeps a dead man switch lease alive while a recording runs. start sends one heartbeat at once
 * with zero elapsed time. A coroutine in the injected scope then re-sends it every renewIntervalMs
 * with the milliseconds since start. stop cancels that loop and the heartbeat. With the defaults,
 * each 60-second lease is renewed every 30 seconds.
 */
package net.allavan.app.native_.recording.reliability

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "RecordingHeartbeat"

/// 录制心跳
///
/// 录制期间每 [renewIntervalMs] 续租一次 Dead Man Switch lease（每次 [leaseSeconds] 秒）
class RecordingHeartbeat(
    private val notifier: DeadManSwitchNotifier,
    private val renewIntervalMs: Long = DEFAULT_RENEW_INTERVAL_MS,
    private val leaseSeconds: Long = DEFAULT_LEASE_SECONDS,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : RecordingHeartbeatProtocol {
    companion object {
        const val DEFAULT_RENEW_INTERVAL_MS = 30_000L
        const val DEFAULT_LEASE_SECONDS = 60L

        /// 便捷空 heartbeat
        val noOp: RecordingHeartbeatProtocol
            get() = RecordingHeartbeatProtocol.NoOp
    }

    private var job: Job? = null
    private var startedAtMs: Long = 0

    /// 启动 renew 协程
    override fun start(recordingId: String) {
        // A second start cancels the earlier loop first, so only one renew coroutine runs, and
        // elapsed time restarts from the new clock reading.
        job?.cancel()
        job = null
        startedAtMs = clock()
        // 起录时续一次（让 lease 从 0 算起）
        notifier.scheduleHeartbeat(0L, leaseSeconds)
        Log.d(TAG, "started [rid=$recordingId, renewIntervalMs=$renewIntervalMs, leaseSeconds=$leaseSeconds]")
        job = scope.launch {
            while (isActive) {
                delay(renewIntervalMs)
                // Checks cancellation again after the delay, so a job stopped during the wait does
                // not send one more renew.
                if (!isActive) return@launch
                // With the defaults, the first renew reports about 30000 ms and the second about
                // 60000 ms, measured from the clock reading taken in start.
                val elapsed = clock() - startedAtMs
                notifier.scheduleHeartbeat(elapsed, leaseSeconds)
                Log.d(TAG, "renew [rid=$recordingId, elapsedMs=$elapsed]")
            }
        }
    }

    /// 停止续租并取消心跳
    override fun stop() {
        job?.cancel()
        job = null
        notifier.cancelHeartbeat()
        Log.d(TAG, "stopped")
    }
}
