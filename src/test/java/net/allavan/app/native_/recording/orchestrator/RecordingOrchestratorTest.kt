/*
 * Drives RecordingOrchestrator end to end under Robolectric, with real capture, pipeline, manifest
 * and recovery loop reading audio from a PacedMicrophone installed through ShadowAudioRecord. The
 * service controller, upload queue, free disk space, identity, microphone permission and call
 * state are fakes or fields the tests change. Each test starts a recording and polls until files
 * or queued uploads appear. It then checks the state machine across Idle, Recording and
 * Recovering, the manifest's saved state, the segments stop returns with their start and close
 * reasons, the sidecars, and what reached enqueueUpload. Refusal, interruption and
 * pipeline-failure cases are produced by flipping those fields on the same kind of instance.
 */
package net.allavan.app.native_.recording.orchestrator

import android.content.Context
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.allavan.app.native_.recording.capture.AudioSettings
import net.allavan.app.native_.recording.capture.LiveAudioCapture
import net.allavan.app.native_.recording.model.RecordingOptions
import net.allavan.app.native_.recording.model.RecordingState
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.RecordingSegmentState
import net.allavan.app.native_.recording.persistence.SegmentManifest
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.native_.recording.pipeline.PipelineSessionContext
import net.allavan.app.native_.recording.pipeline.RecordingPipeline
import net.allavan.app.native_.recording.pipeline.SegmentRolloverPolicy
import net.allavan.app.native_.recording.pipeline.SilenceDetector
import net.allavan.app.native_.recording.reliability.BackoffPolicy
import net.allavan.app.native_.recording.reliability.CallStateProbe
import net.allavan.app.native_.recording.reliability.InterruptionRecoveryLoop
import net.allavan.app.native_.recording.reliability.MicAvailabilityProbe
import net.allavan.app.native_.recording.service.RecordingServiceController
import net.allavan.app.native_.sweeper.DiskWatermarkConfig
import net.allavan.app.native_.sweeper.DiskWatermarkProbe
import net.allavan.app.wear.recording.SilencedInterruptionHandler
import net.allavan.stubs.PacedMicrophone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecordingOrchestratorTest {
    private val paths = PathIsolation(ApplicationProvider.getApplicationContext<Context>().filesDir)
    /**
     * A supervisor job on the default dispatcher, cancelled in tearDown so coroutines left by the
     * orchestrator or recovery loop end with the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The test reads this list while the orchestrator's coroutines may append to it, so it is a
     * copy-on-write list.
     */
    private val uploads = CopyOnWriteArrayList<SegmentClosedInfo>()
    private var identity: Pair<String?, String?> = "t1" to "v1"
    private var micGranted = true
    /**
     * With this many free bytes start goes ahead, while the refusal test drops it to 1000 to get
     * DiskFull.
     */
    private var freeBytes = 10_000_000_000L
    private var pipelineFails = false
    /**
     * Volatile because the recovery loop's call-state probe reads it on a scope thread while the
     * test flips it.
     */
    @Volatile private var inCall = false

    /**
     * Only tracks whether the service is running, so tests can check it starts and stops together
     * with the recording state.
     */
    private val service = object : RecordingServiceController {
        var running = false
        override fun startService(recordingId: String) { running = true }
        override fun stopService() { running = false }
        override fun updateNotification(state: RecordingState) = Unit
        override fun cancelNotification() = Unit
    }

    /**
     * Before each test, recordings read their audio from a PacedMicrophone; tearDown removes that
     * source again.
     */
    @Before fun microphone() = ShadowAudioRecord.setSourceProvider { PacedMicrophone() }

    @After fun tearDown() {
        scope.cancel()
        ShadowAudioRecord.clearSource()
    }

    /**
     * Every test builds a fresh orchestrator; only the rollover test passes short limits.
     */
    private fun orchestrator(rolloverPolicy: SegmentRolloverPolicy = SegmentRolloverPolicy()): RecordingOrchestrator {
        val capture = LiveAudioCapture()
        // Declared before it is assigned because the session-context lambda below refers to the
        // orchestrator it is passed into. That lambda only runs once the pipeline asks for
        // context, after construction.
        lateinit var orchestrator: RecordingOrchestrator
        // The pipeline factory throws IllegalStateException("no pipeline") while pipelineFails is
        // set. The recovery loop's hook always succeeds and the mic is always available, so only
        // inCall holds it back. It retries every 50 ms, up to 100 times, about 5 s in all. The
        // disk probe, identity and permission all read the fields above.
        orchestrator = RecordingOrchestrator(
            manifestFactory = { SegmentManifest(paths.manifestPath(it)) },
            pipelineFactory = { rid, manifest, emit ->
                check(!pipelineFails) { "no pipeline" }
                RecordingPipeline(capture, paths, manifest, AudioSettings(), rid, emit, {
                    // Tenant, vault, user and timezone are fixed, but the start time and listening
                    // session id come from the orchestrator. That is why a sidecar's liveSessionId
                    // equals the session's listeningSessionId.
                    val ctx = orchestrator.currentPipelineSessionContext()
                    PipelineSessionContext("t1", "v1", "u1", "UTC", ctx.sessionStartedAtMs, ctx.listeningSessionId)
                })
            },
            serviceController = service,
            silenceDetector = SilenceDetector(thresholdDbfs = -40.0, windowMs = 800L, sampleRate = 16_000),
            rolloverPolicy = rolloverPolicy,
            enqueueUpload = { uploads += it },
            emit = {},
            scope = scope,
            recoveryLoopFactory = { onRecovered, onUnresolved, lastAudioAtMs ->
                InterruptionRecoveryLoop(
                    recoveryHook = { true },
                    callStateProbe = object : CallStateProbe { override fun isInCall() = inCall },
                    micAvailability = MicAvailabilityProbe.AlwaysAvailable,
                    onRecovered = onRecovered,
                    onUnresolved = onUnresolved,
                    lastAudioObservedAtMs = lastAudioAtMs,
                    scope = scope,
                    elapsedRealtimeProvider = { SystemClock.elapsedRealtime() },
                    backoff = BackoffPolicy(List(100) { 50L }),
                )
            },
            diskWatermarkProbe = DiskWatermarkProbe(DiskWatermarkConfig.productionFallback) { freeBytes },
            currentIdentityProvider = { identity },
            microphonePermissionGranted = { micGranted },
        )
        // The capture was created before the orchestrator, so its PCM can only be routed to onPcm
        // now.
        capture.setPcmListener(orchestrator::onPcm)
        return orchestrator
    }

    /**
     * Polls every 20 ms and fails the test with a timeout after 10 s.
     */
    private suspend fun waitUntil(condition: () -> Boolean) = withTimeout(10_000) {
        while (!condition()) delay(20)
    }

    /**
     * A segment's file is its id plus ".aac" in the recording's segments folder.
     */
    private fun segmentFile(recordingId: String, segmentId: Long) = paths.segmentPath(recordingId, "$segmentId.aac")

    /**
     * Fails the test if the segment's sidecar is missing or unreadable.
     */
    private fun sidecarOf(file: File) = TransferMetadataSidecar.read(File(file.parentFile, RecordingFilename.sidecarFor(file.name)))!!

    @Test
    fun startRecordsASegmentAndStopClosesItIntoTheManifestAndTheUploadQueue() = runBlocking {
        val orchestrator = orchestrator()
        val session = orchestrator.start(RecordingOptions(title = null))
        assertEquals(RecordingState.Recording, orchestrator.state)
        assertTrue(service.running)
        val segment = segmentFile(session.recordingId, session.segmentId)
        // Waiting for audio bytes ensures the segment has content before it is stopped.
        waitUntil { segment.length() > 0 }

        val result = orchestrator.stop(session.recordingId)

        assertEquals(RecordingState.Idle, orchestrator.state)
        assertTrue(!service.running)
        // The manifest on disk is left in the "stopped" state.
        assertEquals("stopped", SegmentManifest(paths.manifestPath(session.recordingId)).load()!!.currentState)
        assertEquals(listOf(session.segmentId), result.segments.map { it.segmentId })
        assertEquals("userStop", result.segments.single().closeReason)
        val meta = sidecarOf(segment)
        // Closing marks the sidecar UploadReady and stamps it with the identity from the session
        // context.
        assertEquals(RecordingSegmentState.UploadReady, meta.segmentState)
        assertEquals("t1" to "v1", meta.tenantId to meta.vaultId)
        assertEquals(session.listeningSessionId, meta.liveSessionId)
        // Exactly one upload is queued, and it carries the closed file's path and final size.
        val upload = uploads.single()
        assertEquals(segment.absolutePath, upload.finalPath)
        assertEquals(segment.length(), upload.sizeBytes)
    }

    @Test
    fun aRolloverClosesTheSegmentHandsItToUploadAndOpensTheNext() = runBlocking {
        // Soft and hard limits of 300 and 600 ms force a rollover within the first second of
        // audio.
        val orchestrator = orchestrator(SegmentRolloverPolicy(softMs = 300, hardMs = 600))
        val session = orchestrator.start(RecordingOptions(title = null))
        // The first queued upload shows a segment was closed while recording went on.
        waitUntil { uploads.isNotEmpty() }
        val result = orchestrator.stop(session.recordingId)

        val segments = result.segments
        // At least two, since more rollovers may happen before stop runs.
        assertTrue(segments.size >= 2)
        // The rollover both closes the first segment and starts the next under the same reason,
        // yet the sidecar records the split as hard_limit.
        assertEquals("rolloverElastic", segments.first().closeReason)
        assertEquals("rolloverElastic", segments[1].startReason)
        // Every segment, including the one closed by stop, is queued for upload in segment order.
        assertEquals(segments.map { segmentFile(session.recordingId, it.segmentId).absolutePath }, uploads.map { it.finalPath })
        assertEquals("hard_limit", sidecarOf(File(uploads.first().finalPath)).splitReason)
        assertTrue(uploads.first().sizeBytes > 0)
    }

    @Test
    fun captureSilencedClosesTheSegmentAndTheRecoveryLoopResumesIntoANewOne() = runBlocking {
        val orchestrator = orchestrator()
        val session = orchestrator.start(RecordingOptions(title = null))
        waitUntil { segmentFile(session.recordingId, session.segmentId).length() > 0 }
        // Set before the interruption so the recovery loop's first probes see a call and keep
        // waiting.
        inCall = true

        // Once the handler returns, the orchestrator is already Recovering and the first segment
        // has been closed and queued, as the next two checks show.
        SilencedInterruptionHandler { orchestrator }()

        assertEquals(RecordingState.Recovering, orchestrator.state)
        assertEquals(listOf(segmentFile(session.recordingId, session.segmentId).absolutePath), uploads.map { it.finalPath })
        // At 50 ms per retry this is about four probes, and with the call still on none may resume
        // recording.
        delay(200)
        assertEquals(RecordingState.Recovering, orchestrator.state)
        inCall = false
        // Ending the call lets the next probe succeed, well inside the loop's roughly 5 s of
        // retries.
        waitUntil { orchestrator.state == RecordingState.Recording }
        val result = orchestrator.stop(session.recordingId)
        // The interruption closed the first segment, and the resumed one gets a new id and starts
        // with resumeAfterInterruption.
        assertEquals(listOf("interruption", "userStop"), result.segments.map { it.closeReason })
        assertEquals("resumeAfterInterruption", result.segments[1].startReason)
        assertNotEquals(session.segmentId, result.segments[1].segmentId)
        // Both the interrupted segment and the resumed one reach the upload queue.
        assertEquals(2, uploads.size)
    }

    @Test
    fun stopWhileRecoveringFinalizesWithoutASecondCloseAndEndsTheLoop() = runBlocking {
        val orchestrator = orchestrator()
        val session = orchestrator.start(RecordingOptions(title = null))
        waitUntil { segmentFile(session.recordingId, session.segmentId).length() > 0 }
        inCall = true
        SilencedInterruptionHandler { orchestrator }()

        // Stop arrives while the orchestrator is still Recovering and the call is still on.
        val result = orchestrator.stop(session.recordingId)
        inCall = false
        // Gives the loop about six more 50 ms probes with the call over; a loop still running
        // would resume into a new segment, which the checks below rule out.
        delay(300)

        assertEquals(RecordingState.Idle, orchestrator.state)
        assertEquals("stopped", result.currentState)
        // The segment already closed by the interruption is not closed a second time with
        // userStop.
        assertEquals(listOf("interruption"), result.segments.map { it.closeReason })
        assertEquals(1, uploads.size)
        // A single .aac file shows no resumed segment was opened after stop.
        assertEquals(1, paths.segmentsDir(session.recordingId).list()!!.count { it.endsWith(".aac") })
    }

    @Test
    fun startIsRefusedWithoutDiskIdentityOrMicrophoneAndLeavesIdle() = runBlocking {
        val orchestrator = orchestrator()
        // Each entry breaks one precondition and names the exception start must throw for it.
        val refusals = listOf<Pair<() -> Unit, Class<*>>>(
            { freeBytes = 1_000L } to RecordingOrchestratorException.DiskFull::class.java,
            { identity = "t1" to null } to RecordingOrchestratorException.PreconditionMissing::class.java,
            { micGranted = false } to RecordingOrchestratorException.PermissionDenied::class.java,
        )
        for ((breakIt, expected) in refusals) {
            // All three are reset before each round so that only one precondition fails at a time.
            freeBytes = 10_000_000_000L; identity = "t1" to "v1"; micGranted = true
            breakIt()
            try {
                orchestrator.start(RecordingOptions(title = null))
                fail("start should be refused: ${expected.simpleName}")
            } catch (e: RecordingOrchestratorException) {
                assertEquals(expected, e.javaClass)
            }
            assertEquals(RecordingState.Idle, orchestrator.state)
            assertTrue(!service.running)
        }
        // None of the refused starts created the recordings folder.
        assertTrue(!paths.recordingsRoot.exists())
    }

    @Test
    fun aRecoveryThatFailsRollsBackToIdleAndALaterStartRecords() = runBlocking {
        val orchestrator = orchestrator()
        pipelineFails = true
        try {
            // The factory's IllegalStateException reaches the caller with its message unchanged.
            orchestrator.recover("orphan-1")
            fail("recover should fail without a pipeline")
        } catch (e: IllegalStateException) {
            assertEquals("no pipeline", e.message)
        }
        // The failed recovery leaves the orchestrator Idle with the service stopped.
        assertEquals(RecordingState.Idle, orchestrator.state)
        assertTrue(!service.running)

        pipelineFails = false
        // The same instance can still start and stop a recording normally afterwards.
        val session = orchestrator.start(RecordingOptions(title = null))
        assertEquals(RecordingState.Recording, orchestrator.state)
        assertEquals("stopped", orchestrator.stop(session.recordingId).currentState)
    }
}
