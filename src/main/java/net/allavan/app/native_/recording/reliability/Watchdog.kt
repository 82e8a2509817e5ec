/*
 * Polls a recording for stalls. Every checkIntervalMs it reads the segment size and power from the
 * probe. After anomalyThreshold consecutive stalled checks it calls onAnomaly. start restarts the
 * loop, and stop cancels it and clears the counters.
 */
package net.allavan.app.native_.recording.reliability

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Watchdog(
    private val probe: WatchdogProbe,
    private val anomalyThreshold: Int = 2,
    private val checkIntervalMs: Long = 10_000L,
    private val onAnomaly: () -> Unit,
    private val scope: CoroutineScope,
) {
    private var job: Job? = null
    private var lastSizeBytes: Long = -1L
    private var consecutiveAnomalies: Int = 0

    fun start() {
        stop()
        job = scope.launch {
            while (isActive) {
                delay(checkIntervalMs)
                runCheck()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        lastSizeBytes = -1L
        consecutiveAnomalies = 0
    }

    internal fun runCheck() {
        val currentSize = probe.currentSegmentSizeBytes()
        val power = probe.currentPowerDbfs()
        // An unchanged segment size together with silence counts as an anomaly.
        val growing = lastSizeBytes < 0L || currentSize != lastSizeBytes
        val silent = power < -150.0
        if (!growing && silent) {
            consecutiveAnomalies++
            if (consecutiveAnomalies >= anomalyThreshold) {
                onAnomaly()
                // The count resets after firing, so with a threshold of 2 a continuing stall fires
                // on every second check.
                consecutiveAnomalies = 0
            }
        } else {
            consecutiveAnomalies = 0
        }
        lastSizeBytes = currentSize
    }
}
