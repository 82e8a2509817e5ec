package net.allavan.app.native_.recording.index

import java.io.File
import java.time.Instant
import java.time.format.DateTimeParseException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.TransferMetadata
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar

/**
 * Enumerates the on-disk recording segments and folds them, read-only, into a
 * metadata + liveness snapshot map.
 *
 * Contract it satisfies:
 *
 * - **Read-only and never throws.** It walks the recordings directory and reads
 *   the per-segment sidecars; it never deletes, renames, or transfers anything.
 *   Any fault degrades to `reliable = false` rather than surfacing an exception.
 * - **Reports `reliable`.** A clean scan is `reliable = true` (even when it finds
 *   nothing); a walk that hit a filesystem fault is `reliable = false`.
 * - **Optional keys are omitted when absent.** See [buildEntry].
 */
class RecordingIndexSnapshotEnumerator(
    private val recordingsRoot: File,
    private val uploadTerminalProvider: () -> Map<Long, String> = { emptyMap() },
    private val activeLiveSessionIdProvider: () -> String?,
) {

    /**
     * Walk the recordings directory off the main thread and return the full
     * snapshot. The only filter is that the entry is a segment file.
     */
    suspend fun enumerate(): Map<String, Any?> = withContext(Dispatchers.IO) {
        enumerateBlocking()
    }

    private fun enumerateBlocking(): Map<String, Any?> {
        // The whole pass is best-effort: a fault anywhere degrades to an
        // unreliable empty snapshot, never a crash.
        return runCatching {
            // A throwing provider only drops the session id; the scan still runs and can still be
            // reliable.
            val activeLiveSessionId = runCatching { activeLiveSessionIdProvider() }.getOrNull()
            // A throwing provider yields an empty map, so no entry gets an `uploadTerminalRaw`
            // key.
            val uploadTerminals = runCatching { uploadTerminalProvider() }.getOrElse { emptyMap() }
            // This `return` leaves `enumerateBlocking` directly, because `runCatching` is inline.
            if (!recordingsRoot.isDirectory) {
                // No recordings directory: a definitive read of zero segments,
                // so the snapshot is reliable.
                return mapOf(
                    "entries" to emptyList<Any>(),
                    "activeLiveSessionId" to activeLiveSessionId,
                    "reliable" to true,
                )
            }
            // `onFail` lets the walk skip an unreadable directory and continue, so entries found
            // elsewhere are still returned, but the whole snapshot is marked unreliable.
            var walkFaulted = false
            val entries = recordingsRoot.walkTopDown()
                .onFail { _, _ -> walkFaulted = true }
                .filter { file ->
                    file.isFile &&
                        RecordingFilename.isSegment(file.name)
                }
                .map { file -> buildEntry(file, uploadTerminals) }
                .toList()
            mapOf(
                "entries" to entries,
                "activeLiveSessionId" to activeLiveSessionId,
                "reliable" to !walkFaulted,
            )
        }.getOrElse {
            // The catch-all drops everything, including the session id, because any throw from
            // `buildEntry` lands here too.
            mapOf(
                "entries" to emptyList<Any>(),
                "activeLiveSessionId" to null,
                "reliable" to false,
            )
        }
    }

    /**
     * Build one entry map for a segment. Every optional scalar is OMITTED when
     * absent rather than sent as an explicit `null`. `segmentStartedMs` is
     * always present, derived from the filename.
     */
    private fun buildEntry(file: File, uploadTerminals: Map<Long, String>): Map<String, Any> {
        // A throw here is not local to this entry: it reaches the outer `runCatching` and empties
        // the whole snapshot.
        val segmentStartedMs = RecordingFilename.epochMillisOf(file.name)!!
        val relativePath = file.relativeTo(recordingsRoot).path
        // Size as read from disk at enumeration time.
        val sizeBytes = if (file.exists()) file.length() else null
        val metadata = TransferMetadataSidecar.read(sidecarFileFor(file))

        return buildMap {
            put("segmentStartedMs", segmentStartedMs)
            put("relativePath", relativePath)
            put("sidecarPresent", metadata != null)
            sizeBytes?.let { put("sizeBytes", it) }

            if (metadata != null) {
                metadata.tenantId?.let { put("tenantId", it) }
                metadata.vaultId?.let { put("vaultId", it) }
                metadata.userId?.let { put("userId", it) }
                metadata.liveSessionId?.let { put("liveSessionId", it) }
                metadata.captureTimezone?.let { put("captureTimezone", it) }
                // The sidecar's `splitReason` is published under the key `closeReason`.
                metadata.splitReason?.let { put("closeReason", it) }
                // A missing or unparseable timestamp omits its key instead of failing the entry.
                epochMsOf(metadata.sessionStartedAt)?.let { put("sessionStartedMs", it) }
                metadata.segmentIndex?.let { put("segmentIndex", it) }
                epochMsOf(metadata.segmentFinalizedAt)?.let { put("endedMs", it) }
            }

            // Upload-terminal status keyed by the segment start time, present
            // only when the provider had one.
            uploadTerminals[segmentStartedMs]?.let { put("uploadTerminalRaw", it) }
        }
    }

    private fun sidecarFileFor(file: File): File =
        File(file.parentFile, RecordingFilename.sidecarFor(file.name))

    private fun epochMsOf(iso: String?): Long? =
        if (iso == null) null else {
            try {
                // Only ISO-8601 instant text parses; any other form maps to null.
                Instant.parse(iso).toEpochMilli()
            } catch (_: DateTimeParseException) {
                null
            }
        }
}
