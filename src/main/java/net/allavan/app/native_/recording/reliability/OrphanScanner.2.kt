package net.allavan.app.native_.recording.reliability

import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.native_.upload.CaptureMetadataFactory
import net.allavan.app.native_.upload.EnqueueRequest
import net.allavan.app.native_.upload.UploadIdentityGuard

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
    // The capture time comes from the filename, not from startedAtMs. A filename without a
    // parseable timestamp yields null, so the entry is not enqueued.
    val capturedAtEpochMs = RecordingFilename.epochMillisOf(filename) ?: return null
    val resolvedSidecarPath =
        pathIsolation.segmentPath(recordingId, RecordingFilename.sidecarFor(filename))
    val metadata = TransferMetadataSidecar.read(resolvedSidecarPath)
    val entryTenantId = metadata?.tenantId
    val entryVaultId = metadata?.vaultId
    // Without a sidecar holding both tenant and vault, the entry is skipped rather than uploaded
    // under the current identity.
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
        // Only whether the current ids are present is logged, not their values.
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
    // For example, 1500 ms formats as "1970-01-01T00:00:01.500Z".
    val capturedAtIso =
        java.time.format.DateTimeFormatter.ISO_INSTANT.format(
            java.time.Instant.ofEpochMilli(capturedAtEpochMs),
        )
    // Audio parameters are fixed here. Split reason and silence come from the sidecar, not from
    // this PendingUpload's own fields.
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
    // The absolute segment path serves as the upload id, so the same file yields the same id on
    // every scan.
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
