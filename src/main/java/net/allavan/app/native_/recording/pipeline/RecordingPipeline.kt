/*
 * Drives one recording's segments across the capture, the path layout, the sidecar writer and the
 * manifest. startSegment and closeCurrentSegment must alternate: start throws while a segment is
 * open, and close does nothing when none is. The open segment's file, start time, reason and
 * metadata sit in private fields that start sets and close reads. rollover is a close followed by
 * a start.
 */
package net.allavan.app.native_.recording.pipeline

import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import net.allavan.app.native_.recording.capture.AudioCapture
import net.allavan.app.native_.recording.capture.AudioSettings
import net.allavan.app.native_.recording.model.CloseReason
import net.allavan.app.native_.recording.model.RecordingSegment
import net.allavan.app.native_.recording.model.SplitReason
import net.allavan.app.native_.recording.model.StartReason
import net.allavan.app.native_.recording.orchestrator.OrchestratorEvent
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.RecordingSegmentState
import net.allavan.app.native_.recording.persistence.SegmentManifest
import net.allavan.app.native_.recording.persistence.TransferMetadata
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar

/**
 * Writes one recording's segments: each segment is `Recordings/<recordingId>/segments/<epochMs>.aac`
 * filled by [capture], with a `.meta` sidecar carrying the session identity. Closing a segment
 * finalizes the sidecar, appends the segment to the manifest and emits
 * [OrchestratorEvent.SegmentClosed] before returning. The segment id is the file's epoch ms.
 */
class RecordingPipeline internal constructor(
    private val capture: AudioCapture,
    private val pathIsolation: PathIsolation,
    private val manifest: SegmentManifest,
    private val settings: AudioSettings,
    private val recordingId: String,
    private val onPipelineEvent: (OrchestratorEvent) -> Unit,
    private val currentPipelineSessionContext: () -> PipelineSessionContext,
    private val clock: () -> Instant = Instant::now,
) {
    /**
     * Volatile so other threads see which segment is open; null means none. It is written after
     * capture and sidecar are in place.
     */
    @Volatile var currentSegmentId: Long? = null
        private set

    private var currentFile: File? = null
    private var currentStartedAt: Instant? = null
    private var currentReason: StartReason? = null
    private var currentMetadata: TransferMetadata? = null
    /**
     * Read once at construction, so a pipeline rebuilt for an existing recording keeps numbering:
     * a manifest holding 3 segments makes the next index 3.
     */
    private var segmentIndex: Int = manifest.load()?.segments?.size ?: 0

    fun currentSegmentFile(): File? = currentFile

    fun startSegment(reason: StartReason) {
        // Throws IllegalStateException while a segment is open; close it first, or use rollover.
        check(currentSegmentId == null) { "segment $currentSegmentId still open" }
        pathIsolation.ensureSegmentsDir(recordingId)
        var startedAt = clock()
        // Two segments started in the same millisecond would share a file name.
        while (pathIsolation.segmentPath(recordingId, RecordingFilename.forStart(startedAt)).exists()) {
            // Each step moves the start one millisecond later, so the file name, startedAt and the
            // segment id all carry the same adjusted value.
            startedAt = startedAt.plusMillis(1)
        }
        val file = pathIsolation.segmentPath(recordingId, RecordingFilename.forStart(startedAt))
        // The session context is fetched for each segment, so a change in identity shows up in the
        // next segment's sidecar.
        val ctx = currentPipelineSessionContext()
        val metadata = TransferMetadata(
            schemaVersion = 1,
            tenantId = ctx.tenantId,
            vaultId = ctx.vaultId,
            captureTimezone = ctx.captureTimezone,
            sessionStartedAt = ctx.sessionStartedAtMs?.let { iso(Instant.ofEpochMilli(it)) },
            userId = ctx.userId,
            liveSessionId = ctx.liveSessionId,
            segmentIndex = segmentIndex,
            segmentState = RecordingSegmentState.Recording,
            segmentStartedAt = iso(startedAt),
            localGrantRevision = ctx.localGrantRevision,
        )
        // Capture starts before any state is set; if start or the sidecar write throws, no segment
        // counts as open and segmentIndex is unchanged.
        capture.start(file, settings)
        TransferMetadataSidecar.write(sidecarOf(file), metadata)
        currentFile = file
        currentStartedAt = startedAt
        currentReason = reason
        currentMetadata = metadata
        currentSegmentId = startedAt.toEpochMilli()
        segmentIndex++
        onPipelineEvent(OrchestratorEvent.SegmentStarted(recordingId, startedAt.toEpochMilli(), reason.wire))
    }

    /** Closes the open segment, if any. */
    fun closeCurrentSegment(closeReason: CloseReason, splitReason: SplitReason, silenceMs: Long?) {
        // Returns without effect when nothing is open, so a second close call is harmless.
        val segmentId = currentSegmentId ?: return
        val file = requireNotNull(currentFile)
        val startedAt = requireNotNull(currentStartedAt)
        // Cleared before stopping capture, so a throw from stopAndFlush or a later write still
        // leaves the pipeline free for a new start.
        currentSegmentId = null
        currentFile = null
        val flushed = capture.stopAndFlush()
        val endedAt = clock()
        // Clamped at zero if the clock reads earlier than the start: start 10,000 ms and end 9,500
        // ms give 0, not -500.
        val durationMs = (endedAt.toEpochMilli() - startedAt.toEpochMilli()).coerceAtLeast(0L)
        // Rebuilds the sidecar from the metadata taken at start, adding the split reason, silence
        // length, UploadReady state and finalize time.
        TransferMetadataSidecar.write(
            sidecarOf(file),
            requireNotNull(currentMetadata).copy(
                splitReason = splitReason.wire,
                silenceMsBeforeCut = silenceMs,
                segmentState = RecordingSegmentState.UploadReady,
                segmentFinalizedAt = iso(endedAt),
            ),
        )
        // The manifest append follows the finished sidecar and the SegmentClosed event follows
        // both, so a listener sees the segment's files already written.
        manifest.appendSegment(
            RecordingSegment(
                segmentId = segmentId,
                startAt = startedAt,
                endAt = endedAt,
                startReason = requireNotNull(currentReason).wire,
                closeReason = closeReason.wire,
                terminal = true,
                fileRelativePath = pathIsolation.relativePath(file.name),
                durationMs = durationMs,
                sizeBytes = flushed.sizeBytes,
            ),
            endedAt,
        )
        onPipelineEvent(
            OrchestratorEvent.SegmentClosed(recordingId, segmentId, closeReason.wire, file.absolutePath, durationMs, flushed.sizeBytes)
        )
    }

    /**
     * When nothing is open, the close step returns at once and only a new segment starts.
     */
    fun rollover(closeReason: CloseReason, nextStartReason: StartReason, splitReason: SplitReason, silenceMs: Long?) {
        closeCurrentSegment(closeReason, splitReason, silenceMs)
        startSegment(nextStartReason)
    }

    private fun sidecarOf(file: File) = File(file.parentFile, RecordingFilename.sidecarFor(file.name))

    private fun iso(instant: Instant) = DateTimeFormatter.ISO_INSTANT.format(instant)
}
