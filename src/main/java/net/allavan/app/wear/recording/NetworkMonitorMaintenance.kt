package net.allavan.app.wear.recording

import net.allavan.app.native_.recording.retention.RecordingRetentionCoordinator

/**
 * Retention maintenance callback run by the network monitor; hands a maintenance trigger to
 * the [RecordingRetentionCoordinator] with its default arguments.
 */
internal class NetworkMonitorMaintenance(private val coordinator: RecordingRetentionCoordinator) {
    /**
     * Suspends until the coordinator's maintenance trigger returns, so the monitor waits for it to
     * finish.
     */
    suspend operator fun invoke() {
        coordinator.onMaintenanceTrigger()
    }
}
