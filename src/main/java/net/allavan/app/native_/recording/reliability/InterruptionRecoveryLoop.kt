package net.allavan.app.native_.recording.reliability

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * It is private to this file, so it does not clash with other TAG constants in the package.
 */
private const val TAG = "InterruptionRecoveryLoop"

/**
 * Tries to resume an interrupted recording from its own coroutine: at each step of [backoff], once
 * no call is active and the microphone is available, [recoveryHook] is asked to take the audio
 * back; success runs [onRecovered]. When the schedule runs out, [onUnresolved] gets the recording id.
 */
class InterruptionRecoveryLoop internal constructor(
    private val recoveryHook: suspend () -> Boolean,
    private val callStateProbe: CallStateProbe,
    private val micAvailability: MicAvailabilityProbe,
    private val onRecovered: suspend () -> Unit,
    private val onUnresolved: suspend (String) -> Unit,
    private val lastAudioObservedAtMs: () -> Long,
    private val scope: CoroutineScope,
    private val elapsedRealtimeProvider: () -> Long,
    private val backoff: BackoffPolicy = BackoffPolicy(),
) {
    private var job: Job? = null

    fun start(recordingId: String) {
        stop()
        job = scope.launch {
            var attempt = 0
            while (!backoff.isExhausted(attempt)) {
                delay(backoff.delayForAttempt(attempt))
                attempt++
                if (callStateProbe.isInCall() || !micAvailability.isMicAvailable()) continue
                if (recoveryHook()) {
                    onRecovered()
                    return@launch
                }
            }
            Log.w(TAG, "unresolved [rid=$recordingId, attempts=$attempt, sinceAudioMs=${elapsedRealtimeProvider() - lastAudioObservedAtMs()}]")
            onUnresolved(recordingId)
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
