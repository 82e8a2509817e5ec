package net.allavan.app.native_.recording.qa

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import net.allavan.app.native_.qamode.QaLaunchGate

/**
 * UI-Test recording scenario runner.
 *
 * Drives the strict lifecycle:
 *   1. retry preconditions per [QaPreconditionRetryPolicy] (cold-launch runtime config)
 *   2. start recording via [QaScenarioPorts]
 *   3. mark status `recording`
 *   4. wait `autostopMs`
 *   5. stop recording
 *   6. mark status `completed`
 *
 * On failure paths the marker is rewritten with `status=failed` and the matching `error_code`
 * (`start_failed` or `stop_failed`).
 */
class QaUiTestRecordingScenario(
    private val ports: QaScenarioPorts,
    private val retryPolicy: QaPreconditionRetryPolicy = QaPreconditionRetryPolicy.coldLaunchRuntimeConfig,
) {
    suspend fun run(config: QaLaunchGate.QaScenarioConfig) {
        // Phase 1: retry preconditions.
        var attempts = 0
        // Readiness is checked before every wait, so at most maxRetries delays happen: maxRetries
        // 5 with delayMs 200 waits up to 1000 ms. With maxRetries 0 there is no wait. Start is
        // attempted even if preconditions never become ready.
        while (!ports.preconditionsReady() && attempts < retryPolicy.maxRetries) {
            attempts++
            delay(retryPolicy.delayMs)
        }

        // Phase 2: start recording.
        val recordingId: String = try {
            ports.startRecording()
        } catch (cancel: CancellationException) {
            // A cancelled run is not a failed start: no marker, and the cancellation goes on.
            throw cancel
        } catch (error: Exception) {
            // No recordingId exists here because startRecording never returned one.
            ports.writeMarker(
                QaScenarioMarker(
                    runId = config.runId,
                    status = "failed",
                    recordingId = null,
                    endedAtMs = ports.nowMs(),
                    segments = ports.collectedSegments(),
                    events = ports.collectedEvents(),
                    errorCode = "start_failed",
                ),
            )
            // Return so no `recording` or `completed` marker follows a failed start.
            return
        }

        // Written before the autostop wait so the marker shows `recording` throughout that window;
        // startedAtMs is taken only after start has returned, and each later marker keeps it.
        val startedAtMs = ports.nowMs()
        ports.writeMarker(
            QaScenarioMarker(
                runId = config.runId,
                status = "recording",
                recordingId = recordingId,
                startedAtMs = startedAtMs,
                segments = ports.collectedSegments(),
                events = ports.collectedEvents(),
            ),
        )

        // Phase 3: wait autostopMs.
        delay(config.autostopMs)

        // Phase 4: stop recording.
        try {
            ports.stopRecording(recordingId)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            // recordingId is kept so the failed marker can be matched to the recording that did
            // start.
            ports.writeMarker(
                QaScenarioMarker(
                    runId = config.runId,
                    status = "failed",
                    recordingId = recordingId,
                    startedAtMs = startedAtMs,
                    endedAtMs = ports.nowMs(),
                    segments = ports.collectedSegments(),
                    events = ports.collectedEvents(),
                    errorCode = "stop_failed",
                ),
            )
            return
        }

        // Phase 5: mark completed.
        ports.writeMarker(
            QaScenarioMarker(
                runId = config.runId,
                status = "completed",
                recordingId = recordingId,
                startedAtMs = startedAtMs,
                endedAtMs = ports.nowMs(),
                segments = ports.collectedSegments(),
                events = ports.collectedEvents(),
            ),
        )
    }
}
