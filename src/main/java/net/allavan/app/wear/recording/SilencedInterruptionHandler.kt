package net.allavan.app.wear.recording

import net.allavan.app.native_.recording.orchestrator.RecordingOrchestrator

/**
 * Side effect for capture being silenced during a recording: reports it to the
 * [RecordingOrchestrator] as a begun interruption. The orchestrator is resolved only when the
 * handler runs, so it may be supplied after this handler is created.
 */
internal class SilencedInterruptionHandler(private val orchestrator: () -> RecordingOrchestrator) {
    suspend operator fun invoke() {
        // The lambda is called on every run, not cached, so each report goes to whichever
        // orchestrator it returns then.
        orchestrator().handleInterruptionBegan("capture_silenced")
    }
}
