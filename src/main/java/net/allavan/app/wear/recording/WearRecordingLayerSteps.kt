/*
 * Stateless helpers, each taking everything it needs as parameters. They cover rolling back a
 * failed bootstrap, keeping input on the built-in mic, starting and stopping recording subsystems
 * per presentation phase, and running retention work in the background. They also map the stored
 * AuthSession to an upload identity, a pipeline context, an enqueue request and a retention scope.
 * wearUploadIdentityOf is the single source of tenant and vault for the sidecar context and the
 * retention scope.
 */
package net.allavan.app.wear.recording

import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.allavan.app.native_.auth.AccessTokenSubject
import net.allavan.app.native_.auth.AuthSession
import net.allavan.app.native_.recording.capture.AudioCapture
import net.allavan.app.native_.recording.capture.AudioSettings
import net.allavan.app.native_.recording.model.RecordingState
import net.allavan.app.native_.recording.orchestrator.OrchestratorEvent
import net.allavan.app.native_.recording.orchestrator.OrchestratorSessionContext
import net.allavan.app.native_.recording.orchestrator.RecordingOrchestrator
import net.allavan.app.native_.recording.orchestrator.SegmentClosedInfo
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.SegmentManifest
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.native_.recording.pipeline.PipelineSessionContext
import net.allavan.app.native_.recording.pipeline.RecordingPipeline
import net.allavan.app.native_.recording.presentation.ListeningPresentationSnapshot
import net.allavan.app.native_.recording.reliability.MicTarget
import net.allavan.app.native_.recording.reliability.ResourceSignal
import net.allavan.app.native_.recording.reliability.RouteEnforcer
import net.allavan.app.native_.recording.retention.LiveRetentionPolicySource
import net.allavan.app.native_.recording.retention.OwnerScope
import net.allavan.app.native_.recording.retention.RetentionHttpGet
import net.allavan.app.native_.recording.retention.RetentionPolicySource
import net.allavan.app.native_.upload.CaptureMetadataFactory
import net.allavan.app.native_.upload.EnqueueRequest
import net.allavan.app.native_.upload.UploadSource
import net.allavan.app.native_.upload.UploadWorkerDependencies
import net.allavan.app.wear.upload.WearUploadAuthProvider

// Top-level steps of WearRecordingLayer's bootstrap and segment hand-off.

/** Runs the undo actions of a failed bootstrap, newest first; one failing does not stop the rest. */
internal fun runBootstrapRollback(rollback: List<() -> Unit>) {
    // The reversed view undoes steps in the opposite order of registration: A, B, C run as C, B,
    // A.
    for (undo in rollback.asReversed()) {
        // runCatching catches any Throwable from an undo step, logs it and moves on to the next
        // step.
        runCatching(undo).onFailure { log.warn("wear.recording_layer_rollback_step_failed", mapOf("error" to it.toString())) }
    }
}

/** Any input but the watch's own microphone is switched back to it. */
internal fun enforceWearBodyMicLock(routeEnforcer: RouteEnforcer, portType: String?) {
    // A null port type is left alone, just like the built-in mic; any other port string triggers
    // the switch.
    if (portType == null || portType == "MicrophoneBuiltIn") return
    routeEnforcer.selectInput(MicTarget.BuiltIn)
}

/**
 * Each published snapshot drives the recording subsystems: they run exactly while the phase is Recording;
 * back at Idle the retention host gets its turn.
 */
internal fun wearRecordingSubsystemGate(
    snapshot: ListeningPresentationSnapshot,
    subsystems: WearRecordingSubsystems,
    onRetentionHostReady: () -> Unit,
    onSilenceClosureRequired: () -> Unit,
) {
    // This branch runs for every Recording snapshot, not only on entry to the phase, so the start
    // calls repeat for each snapshot published while recording.
    if (snapshot.phase == RecordingState.Recording) {
        subsystems.startWatchdog()
        subsystems.startInterruptionHandler()
        subsystems.startRouteEnforcer()
        subsystems.lockBodyMic()
        subsystems.startCaptureSilenceMonitor(onSilenceClosureRequired)
        return
    }
    // Every other phase stops the watchdog, interruption handler, route enforcer and silence
    // monitor; the body-mic lock gets no matching stop here.
    subsystems.stopWatchdog()
    subsystems.stopInterruptionHandler()
    subsystems.stopRouteEnforcer()
    subsystems.stopCaptureSilenceMonitor()
    // Only Idle hands over to retention; other non-recording phases, such as Recovering, just stop
    // the subsystems.
    if (snapshot.phase == RecordingState.Idle) onRetentionHostReady()
}

/** Runs a retention step on [scope]; a failure is logged under [reason] and goes no further. */
internal fun launchRetentionTask(scope: CoroutineScope, reason: String, block: suspend () -> Unit) {
    scope.launch {
        try {
            block()
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope ends the task instead of being
            // logged as a failure.
            throw cancel
        } catch (t: Throwable) {
            log.warn("wear.retention_task_failed", mapOf("reason" to reason, "error" to (t.message ?: t::class.simpleName)))
        }
    }
}

/** (tenantId, vaultId) of the stored session: its slot tenant and the token's default vault. */
internal fun wearUploadIdentityOf(session: AuthSession?): Pair<String?, String?> =
    session?.slotTenantId to WearDeviceTokenClaims.defaultVaultId(session?.accessToken)

/** Uploads go to the base URL of the current session. */
internal fun refreshUploadBaseUrl(session: AuthSession?) {
    // A null session or base URL keeps the previously set global base URL.
    session?.baseUrl?.let { UploadWorkerDependencies.baseUrl = it }
}

/** Upload request for a closed segment; null without a tenant and a vault to send it to. */
internal fun buildWearEnqueueRequest(
    info: SegmentClosedInfo,
    tenantId: String?,
    vaultId: String?,
    appVersion: String,
): EnqueueRequest? {
    // Blank counts as missing: without a usable tenant and vault nothing is enqueued.
    if (tenantId.isNullOrBlank() || vaultId.isNullOrBlank()) return null
    val file = File(info.finalPath)
    // When the sidecar read returns null, every field taken from it is sent as null.
    val meta = TransferMetadataSidecar.read(File(file.parentFile, RecordingFilename.sidecarFor(file.name)))
    // The start time comes from the file name, with segmentId as fallback; the pipeline sets both
    // to the same epoch ms.
    val startedAtMs = RecordingFilename.epochMillisOf(file.name) ?: info.segmentId
    return EnqueueRequest(
        audioFilePath = info.finalPath,
        startedAtIso = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(startedAtMs)),
        format = "aac",
        source = UploadSource.ANDROID_WATCH,
        captureMetadataJson = CaptureMetadataFactory.build(
            captureMode = "manual",
            appVersion = appVersion,
            sampleRate = 16_000,
            channels = 1,
            bitrate = 48_000,
            elapsedMs = info.durationMs,
            splitReason = meta?.splitReason,
            silenceMsBeforeCut = meta?.silenceMsBeforeCut,
        ),
        tenantId = tenantId,
        vaultId = vaultId,
        recordingStartedAtMs = startedAtMs,
        captureTimezone = meta?.captureTimezone,
        sessionStartedAt = meta?.sessionStartedAt,
        liveSessionId = meta?.liveSessionId,
        segmentIndex = meta?.segmentIndex,
        sourceDeviceId = meta?.sourceDeviceId,
    )
}

/**
 * Leaves the clock at the pipeline's default, Instant::now.
 */
internal fun buildWearRecordingPipeline(
    capture: AudioCapture,
    pathIsolation: PathIsolation,
    manifest: SegmentManifest,
    settings: AudioSettings,
    recordingId: String,
    onPipelineEvent: (OrchestratorEvent) -> Unit,
    currentPipelineSessionContext: () -> PipelineSessionContext,
): RecordingPipeline =
    RecordingPipeline(capture, pathIsolation, manifest, settings, recordingId, onPipelineEvent, currentPipelineSessionContext)

/** Identity and session the pipeline pins on each segment's sidecar. */
internal fun buildWearPipelineSessionContext(
    session: AuthSession?,
    deviceTimezone: String,
    orchestratorContext: OrchestratorSessionContext,
    retentionGrantRevision: Long,
): PipelineSessionContext {
    // Tenant and vault come from the same helper as the retention scope, so the sidecar and the
    // retention scope agree on identity.
    val (tenantId, vaultId) = wearUploadIdentityOf(session)
    return PipelineSessionContext(
        tenantId = tenantId,
        vaultId = vaultId,
        userId = AccessTokenSubject.userId(session?.accessToken),
        captureTimezone = deviceTimezone,
        sessionStartedAtMs = orchestratorContext.sessionStartedAtMs,
        liveSessionId = orchestratorContext.listeningSessionId,
        localGrantRevision = retentionGrantRevision,
    )
}

/**
 * Suspends while the orchestrator handles the signal; the result is whatever handleResourceSignal
 * returns.
 */
internal suspend fun forwardResourceSignal(orchestrator: RecordingOrchestrator, signal: ResourceSignal, remainingMb: Int) =
    orchestrator.handleResourceSignal(signal, remainingMb)

internal suspend fun forwardWatchdogAnomaly(orchestrator: RecordingOrchestrator) =
    orchestrator.handleWatchdogAnomaly()

/** Retention policy of the session's tenant, fetched with the session's token. */
internal fun buildWearRetentionPolicySource(
    vaultBaseUrlProvider: () -> String?,
    accessTokenProvider: suspend () -> String?,
    httpGet: RetentionHttpGet,
): RetentionPolicySource = LiveRetentionPolicySource(vaultBaseUrlProvider, WearUploadAuthProvider(accessTokenProvider), httpGet)

internal fun buildWearRetentionScope(session: AuthSession?): OwnerScope? {
    val (tenantId, vaultId) = wearUploadIdentityOf(session)
    // Returns whatever OwnerScope.of gives for the tenant, vault and token subject, null included.
    return OwnerScope.of(tenantId, vaultId, AccessTokenSubject.userId(session?.accessToken))
}
