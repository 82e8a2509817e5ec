/*
 * Walks each recording directory at launch and sorts its leftover .aac segments into two lists:
 * segments of recordings whose manifest state is stopped become pending uploads, and the rest
 * become orphans with a failure cause. A segment is a candidate only if its name passes
 * RecordingFilename.isSegment, its sidecar does not say uploaded, it is not the active file, it is
 * in neither ledger set, and the ledger has no state for it. The two ledger sets are fetched once
 * per scan, while sidecars and ledger states are read per file. toEnqueueRequest turns a pending
 * upload into an upload request, or into null when the capture timestamp or sidecar identity is
 * missing or the identity does not match.
 */
package net.allavan.app.native_.recording.reliability

import android.util.Log
import java.io.File
import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.recording.model.RecordingState
import net.allavan.app.native_.recording.persistence.ManifestSchema
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.RecordingSegmentState
import net.allavan.app.native_.recording.persistence.SegmentManifest
import net.allavan.app.native_.recording.persistence.TransferMetadata
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.native_.recording.retention.UploadLedgerQuery
import net.allavan.app.native_.recording.retention.UploadState
import net.allavan.app.native_.upload.CaptureMetadataFactory
import net.allavan.app.native_.upload.EnqueueRequest
import net.allavan.app.native_.upload.UploadIdentityGuard

/**
 * manifestLoader lets the manifest source be swapped; by default it builds a SegmentManifest for
 * the given file.
 */
class OrphanScanner(
    val pathIsolation: PathIsolation,
    private val ledgerQuery: UploadLedgerQuery,
    private val manifestLoader: (File) -> SegmentManifest = { file -> SegmentManifest(file) },
) {

    // If activeFilename is non-null, it is skipped by exact name match in every directory; null
    // skips nothing.
    fun scanOnLaunch(activeFilename: String?): OrphanScanResult {
        val recordingDirs = pathIsolation.listRecordingDirs()
        // With no recording directories, the ledger is never queried.
        if (recordingDirs.isEmpty()) {
            return OrphanScanResult(orphans = emptyList(), pendingUploads = emptyList())
        }

        // Both sets are matched by bare filename, so the same segment name under two recordings is
        // treated alike.
        val outstandingFilenames = ledgerQuery.outstandingFilenames()
        val retryFilenames = ledgerQuery.retryFilenames()

        val orphans = mutableListOf<OrphanRecording>()
        val pendingUploads = mutableListOf<PendingUpload>()

        for (dir in recordingDirs) {
            // The directory name serves as the recording id for the manifest lookup and for the
            // relative upload path.
            val recordingId = dir.name
            val segmentsDir = File(dir, "segments")
            // A directory without a segments folder or without .aac files adds nothing, not even
            // an orphan entry.
            if (!segmentsDir.isDirectory) continue

            // listFiles returns null on an I/O error, which is treated the same as having no
            // segments.
            val segmentFiles = segmentsDir.listFiles { file ->
                file.isFile && file.name.endsWith(".aac")
            }?.toList() ?: emptyList()
            if (segmentFiles.isEmpty()) continue

            val manifestPath = pathIsolation.manifestPath(recordingId)
            // A manifest that fails to load becomes null instead of aborting the scan, which later
            // sends the recording to orphans.
            val manifest: ManifestSchema? = runCatching { manifestLoader(manifestPath).load() }.getOrElse {
                Log.w("OrphanScanner", "manifest 加载失败 [rid=$recordingId]", it)
                null
            }

            // 仅 ledger 中无记录的分段成为候选
            val candidates = mutableListOf<Pair<File, TransferMetadata?>>()
            for (segFile in segmentFiles) {
                val filename = segFile.name

                if (!RecordingFilename.isSegment(filename)) {
                    Log.d("OrphanScanner", "非规范文件名，跳过 [filename=$filename, rid=$recordingId]")
                    continue
                }

                // A missing sidecar leaves metadata null; the candidate is still kept, and its
                // sidecar-derived fields end up null.
                val sidecarPath = File(segFile.parent, RecordingFilename.sidecarFor(filename))
                val metadata = TransferMetadataSidecar.read(sidecarPath)

                // The sidecar is checked before any ledger lookup, so an uploaded segment is
                // skipped even if the ledger has no record of it.
                if (metadata?.segmentState == RecordingSegmentState.Uploaded) {
                    Log.d(
                        "OrphanScanner",
                        "sidecar segment_state=uploaded，跳过（不重传）"
                            + "[filename=$filename, rid=$recordingId]",
                    )
                    continue
                }

                if (activeFilename != null && filename == activeFilename) {
                    Log.d("OrphanScanner", "跳过活跃文件 [filename=$filename]")
                    continue
                }

                // These set checks run before stateOf, so matching files never cause a per-file
                // ledger query.
                if (filename in outstandingFilenames) {
                    Log.d("OrphanScanner", "跳过 outstanding 文件 [filename=$filename]")
                    continue
                }

                if (filename in retryFilenames) {
                    Log.d("OrphanScanner", "跳过 retry 文件 [filename=$filename]")
                    continue
                }

                val uploadState = ledgerQuery.stateOf(filename)

                // Only a missing ledger entry (null) makes a segment a candidate; every known
                // state leaves the file on disk and out of both lists.
                when (uploadState) {
                    null -> candidates.add(segFile to metadata)
                    UploadState.Completed -> Log.d(
                        "OrphanScanner",
                        "ledger 中 completed，保留不删（Spec R 零自动删除）"
                            + "[filename=$filename, rid=$recordingId]",
                    )

                    UploadState.FailedPermanent -> Log.d(
                        "OrphanScanner",
                        "ledger 中 failedPermanent，保留不重传 "
                            + "[filename=$filename, rid=$recordingId]",
                    )

                    UploadState.Pending,
                    UploadState.Uploading,
                    UploadState.FailedRecoverable,
                    -> Log.d(
                        "OrphanScanner",
                        "跳过上传链路中的文件 "
                            + "[filename=$filename, state=$uploadState, rid=$recordingId]",
                    )
                }
            }

            // A recording whose segments were all filtered out produces neither pending uploads
            // nor orphans.
            if (candidates.isEmpty()) continue

            // This counts candidates only, not all .aac files; for example, 5 segments with 2
            // already completed give totalSegmentCount 3 on each entry.
            val segmentCount = candidates.size
            // A normal stop requires a loaded manifest whose currentState equals the Stopped wire
            // value; any other state, or no manifest, sends the candidates to orphans.
            val isNormalStop = manifest != null && manifest.currentState == RecordingState.Stopped.wire

            if (isNormalStop) {
                for ((file, meta) in candidates) {
                    // totalDurationMs is always 0 here, and startedAtMs is null when the filename
                    // has no parsable epoch; fileRelativePath looks like rec1/segments/a.aac.
                    pendingUploads.add(
                        PendingUpload(
                            recordingId = recordingId,
                            filename = file.name,
                            totalSegmentCount = segmentCount,
                            totalDurationMs = 0,
                            startedAtMs = RecordingFilename.epochMillisOf(file.name),
                            tenantId = meta?.tenantId,
                            vaultId = meta?.vaultId,
                            captureTimezone = meta?.captureTimezone,
                            splitReason = meta?.splitReason,
                            silenceMsBeforeCut = meta?.silenceMsBeforeCut,
                            fileRelativePath = "$recordingId/segments/${file.name}",
                        ),
                    )
                }
                Log.d(
                    "OrphanScanner",
                    "正常结束录音归 pendingUploads [rid=$recordingId, count=$segmentCount]",
                )
                continue
            }

            // The fallback cause covers both a manifest without failureReason and one that failed
            // to load.
            val cause = manifest?.failureReason ?: "backoffExhausted"

            // All orphans from one recording share the same cause and count.
            for ((file, meta) in candidates) {
                orphans.add(
                    OrphanRecording(
                        recordingId = recordingId,
                        cause = cause,
                        totalSegmentCount = segmentCount,
                        totalDurationMs = 0,
                        filename = file.name,
                        startedAtMs = RecordingFilename.epochMillisOf(file.name),
                        splitReason = meta?.splitReason,
                        silenceMsBeforeCut = meta?.silenceMsBeforeCut,
                    ),
                )
            }
            Log.d(
                "OrphanScanner",
                "未正常结束录音归 orphans [rid=$recordingId, count=$segmentCount, cause=$cause]",
            )
        }

        Log.d(
            "OrphanScanner",
            "scanOnLaunch 完成：orphans=${orphans.size}, pendingUploads=${pendingUploads.size}",
        )

        // The lists are built fresh per call, so nothing carries over between scans.
        return OrphanScanResult(orphans = orphans, pendingUploads = pendingUploads)
    }
}

private const val TAG = "OrphanScanner"

/**
 * Build a background upload [EnqueueRequest] for a recovered [PendingUpload]
 * whose filename carries a capture timestamp and whose sidecar holds a
 * tenant and vault identity matching the current one.
 */
fun PendingUpload.toEnqueueRequest(
    pathIsolation: PathIsolation,
    appVersion: String,
    currentTenantId: String?,
    currentVaultId: String?,
    uploadSource: String = "app_default",
): EnqueueRequest? {
    // A filename without an epoch returns null before any disk read.
    val capturedAtEpochMs = RecordingFilename.epochMillisOf(filename) ?: return null
    // The sidecar is read again from the resolved path rather than taken from the PendingUpload
    // fields, so tenant and vault reflect the disk at enqueue time.
    val resolvedSidecarPath =
        pathIsolation.segmentPath(recordingId, RecordingFilename.sidecarFor(filename))
    val metadata = TransferMetadataSidecar.read(resolvedSidecarPath)
    val entryTenantId = metadata?.tenantId
    val entryVaultId = metadata?.vaultId
    // A missing sidecar or a blank tenant or vault returns null without logging.
    if (metadata == null || entryTenantId.isNullOrBlank() || entryVaultId.isNullOrBlank()) {
        return null
    }
    if (!UploadIdentityGuard.matches(
            entryTenantId = entryTenantId,
            entryVaultId = entryVaultId,
            currentTenantId = currentTenantId,
            currentVaultId = currentVaultId,
        )
    ) {
        // Only presence flags are logged for the current identity, while the entry identity is
        // logged in full.
        AppLog.tag("upload").info(
            "pending_upload_identity_mismatch_skipped",
            mapOf(
                "recordingId" to recordingId,
                "filename" to filename,
                "entryTenantId" to entryTenantId,
                "entryVaultId" to entryVaultId,
                "currentTenantPresent" to !currentTenantId.isNullOrBlank(),
                "currentVaultPresent" to !currentVaultId.isNullOrBlank(),
            ),
        )
        return null
    }
    val resolvedPath = pathIsolation.segmentPath(recordingId, filename)
    // ISO_INSTANT renders the capture time in UTC with a Z suffix.
    val capturedAtIso =
        java.time.format.DateTimeFormatter.ISO_INSTANT.format(
            java.time.Instant.ofEpochMilli(capturedAtEpochMs),
        )
    // Capture parameters are fixed; elapsedMs comes from totalDurationMs, which scanOnLaunch sets
    // to 0.
    val metadataJson =
        CaptureMetadataFactory.build(
            captureMode = "manual",
            sampleRate = 16_000,
            channels = 1,
            bitrate = 48_000,
            elapsedMs = totalDurationMs.toLong(),
            splitReason = metadata.splitReason,
            silenceMsBeforeCut = metadata.silenceMsBeforeCut,
            appVersion = appVersion,
        )
    // Tenant and vault come from the sidecar values that just passed the identity guard.
    return EnqueueRequest(
        audioFilePath = resolvedPath.absolutePath,
        startedAtIso = capturedAtIso,
        format = "aac",
        source = uploadSource,
        captureMetadataJson = metadataJson,
        tenantId = entryTenantId,
        vaultId = entryVaultId,
        recordingStartedAtMs = capturedAtEpochMs,
        captureTimezone = metadata.captureTimezone,
        sessionStartedAt = metadata.sessionStartedAt,
        liveSessionId = metadata.liveSessionId,
        segmentIndex = metadata.segmentIndex,
        sourceDeviceId = metadata.sourceDeviceId,
    )
}
