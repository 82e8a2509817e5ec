/*
 * Defines the closed set of event types the recording orchestrator emits, each an immutable data
 * class that carries the id of its recording plus the fields that describe the event. Because the
 * base class is sealed, a `when` over an event can be checked for exhaustiveness, so adding a
 * subclass makes every exhaustive `when` over these events fail to compile until it handles the
 * new case.
 */
package net.allavan.app.native_.recording.orchestrator

/**
 * Events emitted by the recording orchestrator, each tied to a recording.
 */
sealed class OrchestratorEvent {
    /**
     * Every subclass overrides this as a constructor property, so a consumer can read the
     * recording id from any event without first narrowing its type.
     */
    abstract val recordingId: String

    /**
     * From and to are plain strings rather than an enum, so nothing here limits which state names
     * can appear.
     */
    data class StateChanged(
        override val recordingId: String,
        val from: String,
        val to: String,
    ) : OrchestratorEvent()

    data class SegmentStarted(
        override val recordingId: String,
        val segmentId: Long,
        val reason: String,
    ) : OrchestratorEvent()

    /**
     * This is the only event that carries a file path, along with the closed segment's duration
     * and size.
     */
    data class SegmentClosed(
        override val recordingId: String,
        val segmentId: Long,
        val reason: String,
        val finalPath: String,
        val durationMs: Long,
        val sizeBytes: Long,
    ) : OrchestratorEvent()

    data class SegmentAbandoned(
        override val recordingId: String,
        val segmentId: Long,
        val reason: String,
    ) : OrchestratorEvent()

    data class DropFrameDetected(
        override val recordingId: String,
        val segmentId: Long,
    ) : OrchestratorEvent()

    /**
     * The route values are untyped and may be null, so a consumer must cast each entry it reads.
     */
    data class RouteChanged(
        override val recordingId: String,
        val route: Map<String, Any?>,
        val bluetoothMicAvailable: Boolean,
    ) : OrchestratorEvent()

    data class PreemptionBegan(
        override val recordingId: String,
        val reason: String,
        val startedAt: String,
    ) : OrchestratorEvent()

    data class PreemptionEnded(
        override val recordingId: String,
        val endedAt: String,
        val durationMs: Long,
    ) : OrchestratorEvent()

    data class DiskPressureWarn(
        override val recordingId: String,
        val freeMB: Int,
    ) : OrchestratorEvent()

    data class DiskPressureCritical(
        override val recordingId: String,
        val freeMB: Int,
    ) : OrchestratorEvent()

    /**
     * As data classes, two id-only events of the same type with the same recordingId compare
     * equal, which matters to any consumer that deduplicates by equality.
     */
    data class MediaServicesReset(override val recordingId: String) : OrchestratorEvent()

    data class InterruptionEnded(override val recordingId: String) : OrchestratorEvent()

    data class Failed(
        override val recordingId: String,
        val reason: String,
    ) : OrchestratorEvent()

    data class BackoffStarted(
        override val recordingId: String,
        val attempt: Int,
        val maxAttempts: Int,
    ) : OrchestratorEvent()

    data class BackoffExhausted(override val recordingId: String) : OrchestratorEvent()

    data class Recovered(override val recordingId: String) : OrchestratorEvent()

    data class NotificationPermissionDenied(
        override val recordingId: String,
        val status: String,
    ) : OrchestratorEvent()

    data class PushTokenUpdated(
        override val recordingId: String,
        val tokenBase64: String,
    ) : OrchestratorEvent()

    data class DiskWatermarkWarning(
        override val recordingId: String,
        val freeMB: Int,
    ) : OrchestratorEvent()

    data class DiskWatermarkNormal(override val recordingId: String) : OrchestratorEvent()

    data class RecordingStartRejectedDiskFull(
        override val recordingId: String,
        val freeMB: Int,
    ) : OrchestratorEvent()

    data class RecordingStoppedDiskFull(
        override val recordingId: String,
        val freeMB: Int,
    ) : OrchestratorEvent()

    /**
     * This reason is the only nullable property among these events, so it may be absent.
     */
    data class AutoStartResult(
        override val recordingId: String,
        val source: String,
        val status: String,
        val reason: String?,
    ) : OrchestratorEvent()

    /**
     * Holds two ids: recordingId, as on every event, and a separate orphanRecordingId.
     */
    data class OrphanRecoveryStarted(
        override val recordingId: String,
        val orphanRecordingId: String,
    ) : OrchestratorEvent()
}
