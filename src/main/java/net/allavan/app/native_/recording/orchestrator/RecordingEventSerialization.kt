/*
 * Turns each orchestrator event into a flat string-keyed map that holds a "type" discriminator
 * followed by that event's own fields. The single `when` has no else branch and is used as an
 * expression, so the compiler requires a branch for every event subtype. Adding a new event type
 * therefore fails to compile until it gets a mapping here. Values are copied into the map as they
 * are, with no conversion or string formatting, so nullable fields appear as keys with null values
 * rather than being left out.
 */
package net.allavan.app.native_.recording.orchestrator

/**
 * Holds no state, so toMap can be called from any caller without setup or ordering.
 */
object RecordingEventSerialization {
    /**
     * Most keys repeat the event property name in camelCase, with two exceptions: PushTokenUpdated
     * stores tokenBase64 under the key "token", and AutoStartResult uses the dotted type string
     * "recording.autoStart.result" instead of the camelCase form the other types use. RouteChanged
     * puts its route map in as a nested value without flattening it. StateChanged's from/to hold
     * whatever the event carries; the orchestrator fills them with RecordingState wire strings.
     * Renaming a key or type string changes what any reader of these maps sees.
     */
    fun toMap(e: OrchestratorEvent): Map<String, Any?> = when (e) {
        is OrchestratorEvent.StateChanged -> mapOf(
            "type" to "stateChanged",
            "recordingId" to e.recordingId,
            "from" to e.from,
            "to" to e.to,
        )
        is OrchestratorEvent.SegmentStarted -> mapOf(
            "type" to "segmentStarted",
            "recordingId" to e.recordingId,
            "segmentId" to e.segmentId,
            "reason" to e.reason,
        )
        is OrchestratorEvent.SegmentClosed -> mapOf(
            "type" to "segmentClosed",
            "recordingId" to e.recordingId,
            "segmentId" to e.segmentId,
            "reason" to e.reason,
            "finalPath" to e.finalPath,
            "durationMs" to e.durationMs,
            "sizeBytes" to e.sizeBytes,
        )
        is OrchestratorEvent.SegmentAbandoned -> mapOf(
            "type" to "segmentAbandoned",
            "recordingId" to e.recordingId,
            "segmentId" to e.segmentId,
            "reason" to e.reason,
        )
        is OrchestratorEvent.DropFrameDetected -> mapOf(
            "type" to "dropFrameDetected",
            "recordingId" to e.recordingId,
            "segmentId" to e.segmentId,
        )
        is OrchestratorEvent.MediaServicesReset -> mapOf(
            "type" to "mediaServicesReset",
            "recordingId" to e.recordingId,
        )
        is OrchestratorEvent.Recovered -> mapOf(
            "type" to "recovered",
            "recordingId" to e.recordingId,
        )
        is OrchestratorEvent.Failed -> mapOf(
            "type" to "failed",
            "recordingId" to e.recordingId,
            "reason" to e.reason,
        )
        is OrchestratorEvent.OrphanRecoveryStarted -> mapOf(
            "type" to "orphanRecoveryStarted",
            "recordingId" to e.recordingId,
            "orphanRecordingId" to e.orphanRecordingId,
        )
        is OrchestratorEvent.BackoffStarted -> mapOf(
            "type" to "backoffStarted",
            "recordingId" to e.recordingId,
            "attempt" to e.attempt,
            "maxAttempts" to e.maxAttempts,
        )
        is OrchestratorEvent.BackoffExhausted -> mapOf(
            "type" to "backoffExhausted",
            "recordingId" to e.recordingId,
        )
        is OrchestratorEvent.RouteChanged -> mapOf(
            "type" to "routeChanged",
            "recordingId" to e.recordingId,
            "route" to e.route,
            "bluetoothMicAvailable" to e.bluetoothMicAvailable,
        )
        is OrchestratorEvent.InterruptionEnded -> mapOf(
            "type" to "interruptionEnded",
            "recordingId" to e.recordingId,
        )
        is OrchestratorEvent.PushTokenUpdated -> mapOf(
            "type" to "pushTokenUpdated",
            "recordingId" to e.recordingId,
            "token" to e.tokenBase64,
        )
        is OrchestratorEvent.DiskPressureWarn -> mapOf(
            "type" to "diskPressureWarn",
            "recordingId" to e.recordingId,
            "freeMB" to e.freeMB,
        )
        is OrchestratorEvent.DiskPressureCritical -> mapOf(
            "type" to "diskPressureCritical",
            "recordingId" to e.recordingId,
            "freeMB" to e.freeMB,
        )
        is OrchestratorEvent.RecordingStartRejectedDiskFull -> mapOf(
            "type" to "recordingStartRejectedDiskFull",
            "recordingId" to e.recordingId,
            "freeMB" to e.freeMB,
        )
        is OrchestratorEvent.RecordingStoppedDiskFull -> mapOf(
            "type" to "recordingStoppedDiskFull",
            "recordingId" to e.recordingId,
            "freeMB" to e.freeMB,
        )
        is OrchestratorEvent.DiskWatermarkWarning -> mapOf(
            "type" to "diskWatermarkWarning",
            "recordingId" to e.recordingId,
            "freeMB" to e.freeMB,
        )
        is OrchestratorEvent.DiskWatermarkNormal -> mapOf(
            "type" to "diskWatermarkNormal",
            "recordingId" to e.recordingId,
        )
        is OrchestratorEvent.PreemptionBegan -> mapOf(
            "type" to "preemptionBegan",
            "recordingId" to e.recordingId,
            "reason" to e.reason,
            "startedAt" to e.startedAt,
        )
        is OrchestratorEvent.PreemptionEnded -> mapOf(
            "type" to "preemptionEnded",
            "recordingId" to e.recordingId,
            "endedAt" to e.endedAt,
            "durationMs" to e.durationMs,
        )
        is OrchestratorEvent.NotificationPermissionDenied -> mapOf(
            "type" to "notificationPermissionDenied",
            "recordingId" to e.recordingId,
            "status" to e.status,
        )
        is OrchestratorEvent.AutoStartResult -> mapOf(
            "type" to "recording.autoStart.result",
            "recordingId" to e.recordingId,
            "source" to e.source,
            "status" to e.status,
            "reason" to e.reason,
        )
    }
}
