package net.allavan.app.wear.recording

import net.allavan.app.native_.recording.retention.RecordingRetentionCoordinator

/**
 * Retention maintenance callback run by the subsystem gate; hands a maintenance trigger to
 * the [RecordingRetentionCoordinator] with its default arguments.
 */
internal class SubsystemGateMaintenance(private val coordinator: RecordingRetentionCoordinator) {
    suspend operator fun invoke() {
        // Same call as the network monitor's maintenance; only the component that runs it differs.
        coordinator.onMaintenanceTrigger()
    }
}
