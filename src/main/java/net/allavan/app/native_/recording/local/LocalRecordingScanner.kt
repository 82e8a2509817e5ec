/*
 * Walks the recordings directory tree for non-empty segment files that are not currently active,
 * and joins each file with its sidecar metadata and its matching upload queue entry to build
 * display items. Each public call fetches the queue entries once and reuses them for every file.
 * Each listing also re-reads the set of active paths. For tenant and vault, sidecar values take
 * precedence over queue values. The queue entry alone decides the status, retry and error fields.
 */
package net.allavan.app.native_.recording.local

import java.io.File
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.TransferMetadata
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.native_.upload.UploadEntryState
import net.allavan.app.native_.upload.UploadQueueEntry

/**
 * Scans the local recordings directory and merges each file with persisted
 * upload queue state, producing a list of [LocalRecordingItem].
 */
class LocalRecordingScanner(
    private val recordingsRoot: File,
    private val activeSegmentPathsProvider: () -> Set<String> = { emptySet() },
    private val queueEntriesProvider: () -> List<UploadQueueEntry>,
) {
    // Newest items come first. Items without a start time use Long.MIN_VALUE so they sink to the
    // end, and ties are ordered by filename ascending so repeated scans give the same order.
    fun scan(): List<LocalRecordingItem> {
        if (!recordingsRoot.isDirectory) return emptyList()
        val queueEntries = queueEntriesProvider()
        return recordingsRoot
            .listSegmentFiles()
            .map { file -> buildItem(file, queueEntries) }
            .sortedWith(
                compareByDescending<LocalRecordingItem> { it.startedAtMs ?: Long.MIN_VALUE }
                    .thenBy { it.filename },
            )
    }

    /** Find a single recording by [identityKey], or null. */
    fun findByIdentityKey(identityKey: String): Pair<File, LocalRecordingItem>? {
        // Every built key starts with a fixed prefix, so a blank key could never match and the
        // directory walk is skipped.
        if (identityKey.isBlank()) return null
        if (!recordingsRoot.isDirectory) return null
        val queueEntries = queueEntriesProvider()
        // The sequence stops at the first match, so files after it are not turned into items and
        // their sidecars are not read.
        return recordingsRoot
            .listSegmentFiles()
            .asSequence()
            .map { file -> file to buildItem(file, queueEntries) }
            .firstOrNull { (_, item) -> item.identityKey == identityKey }
    }

    // A file is skipped when it is empty or when its absolute path is in the active set. Because
    // the comparison is on absolute paths, the provider has to supply absolute paths for any
    // exclusion to take effect.
    private fun File.listSegmentFiles(): List<File> {
        val activePaths = activeSegmentPathsProvider()
        return walkTopDown()
            .filter { file ->
                file.isFile &&
                    RecordingFilename.isSegment(file.name) &&
                    file.length() > 0L &&
                    file.absolutePath !in activePaths
            }
            .toList()
    }

    private fun buildItem(
        file: File,
        queueEntries: List<UploadQueueEntry>,
    ): LocalRecordingItem {
        val metadata = TransferMetadataSidecar.read(sidecarFileFor(file))
        val queueEntry = findMatchingEntry(file, queueEntries)

        // The queue entry fills tenant and vault only when the sidecar is missing or lacks that
        // field.
        val tenantId = metadata?.tenantId ?: queueEntry?.tenantId
        val vaultId = metadata?.vaultId ?: queueEntry?.vaultId

        // The start time comes from the filename first and falls back to the queue entry's
        // recordingStartedAt. The duration is always null here.
        return LocalRecordingItem(
            identityKey = identityKeyFor(metadata, file.name),
            filename = file.name,
            startedAtMs = RecordingFilename.epochMillisOf(file.name) ?: queueEntry?.recordingStartedAt,
            durationMs = null,
            fileSizeBytes = file.length(),
            tenantId = tenantId,
            vaultId = vaultId,
            captureTimezone = metadata?.captureTimezone,
            status = statusFor(tenantId, vaultId, queueEntry),
            queueUploadId = queueEntry?.uploadId,
            retryCount = queueEntry?.retryCount,
            nextRetryAtMs = queueEntry?.nextRetryAt,
            lastHttpStatus = httpStatusFromErrorCode(queueEntry?.lastError?.code),
            lastErrorCode = queueEntry?.lastError?.code,
            lastErrorMessage = queueEntry?.lastError?.message,
            sidecar = metadata?.toRawMap(),
            isUploaded = queueEntry?.state == UploadEntryState.Completed,
            uploadFailureReason = failureReasonFor(queueEntry),
        )
    }

    private fun sidecarFileFor(file: File): File =
        File(file.parentFile, RecordingFilename.sidecarFor(file.name))

    private fun findMatchingEntry(
        file: File,
        entries: List<UploadQueueEntry>,
    ): UploadQueueEntry? {
        // Relative queue paths resolve against the working directory before comparison. If several
        // entries share a path, the first one wins.
        val absPath = file.absolutePath
        return entries.firstOrNull { File(it.filePath).absolutePath == absPath }
    }

    private fun identityKeyFor(
        meta: TransferMetadata?,
        filename: String,
    ): String {
        // Only sidecar values are used here, not the queue fallback, so the key can say unknown
        // even when the item shows a tenant. For example, with no sidecar, the file a.m4a gets the
        // key localrec:v1:unknown:unknown:a.m4a.
        val tenant = meta?.tenantId ?: "unknown"
        val vault = meta?.vaultId ?: "unknown"
        return "localrec:v1:$tenant:$vault:$filename"
    }

    private fun statusFor(
        tenantId: String?,
        vaultId: String?,
        entry: UploadQueueEntry?,
    ): String {
        // A file with no queue entry counts as local_only only when both owner ids are known from
        // either source.
        if (entry == null) {
            return if (tenantId != null && vaultId != null) "local_only" else "unknown_owner"
        }
        return when (entry.state) {
            UploadEntryState.Pending -> "queued"
            UploadEntryState.Uploading -> "uploading"
            UploadEntryState.FailedRecoverable -> "retry_waiting"
            UploadEntryState.Completed -> "uploaded"
            UploadEntryState.FailedPermanent -> "failed"
        }
    }

    private fun failureReasonFor(entry: UploadQueueEntry?): String? {
        if (entry == null) return null
        // Only the two failed states get a reason. The trimmed message is preferred, then the
        // trimmed code, then a fixed fallback text.
        if (entry.state != UploadEntryState.FailedRecoverable &&
            entry.state != UploadEntryState.FailedPermanent
        ) {
            return null
        }

        val message = entry.lastError?.message?.trim()?.takeIf { it.isNotEmpty() }
        if (message != null) return message

        val code = entry.lastError?.code?.trim()?.takeIf { it.isNotEmpty() }
        return code ?: "未知上传失败"
    }

    private fun httpStatusFromErrorCode(code: String?): Int? =
        if (code != null && code.startsWith("http_")) {
            code.removePrefix("http_").toIntOrNull()
        } else {
            null
        }

    // The snake_case keys mirror the sidecar fields, and the segment state is exposed as its wire
    // value.
    private fun TransferMetadata.toRawMap(): Map<String, Any?> =
        mapOf(
            "schema_version" to schemaVersion,
            "tenant_id" to tenantId,
            "vault_id" to vaultId,
            "capture_timezone" to captureTimezone,
            "source" to source,
            "capture_mode" to captureMode,
            "split_reason" to splitReason,
            "silence_ms_before_cut" to silenceMsBeforeCut,
            "session_started_at" to sessionStartedAt,
            "user_id" to userId,
            "live_session_id" to liveSessionId,
            "segment_index" to segmentIndex,
            "segment_state" to segmentState?.wire,
            "segment_started_at" to segmentStartedAt,
            "segment_finalized_at" to segmentFinalizedAt,
            "source_device_id" to sourceDeviceId,
        )
}
