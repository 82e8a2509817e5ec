package net.allavan.app.native_.recording.local

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stages a local recording file into an export directory.
 *
 * Design:
 *
 * - Resolves the entry through the scanner using its identity key.
 * - Copies the file into the export directory under the entry's filename,
 *   overwriting any existing file of that name.
 * - Returns `null` when the identity key does not resolve to a non-empty file,
 *   or when the copy fails for any reason.
 */
class LocalRecordingExporter(
    private val scanner: LocalRecordingScanner,
    private val exportDir: File,
) {

    /**
     * When [forMutation] is true, returns the ORIGINAL on-disk path instead of a
     * copy in the export directory, so callers that rename or delete the file
     * act on the original.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun export(identityKey: String, forMutation: Boolean = false): Map<String, Any?>? =
        withContext(Dispatchers.IO) {
            val resolved = scanner.findByIdentityKey(identityKey) ?: return@withContext null
            val (file, entry) = resolved
            // A missing or zero-length file returns the same null as an unresolved identity key.
            if (!file.exists() || file.length() <= 0L) return@withContext null
            // Nothing is copied here, and the export directory is neither created nor touched.
            if (forMutation) {
                return@withContext mapOf(
                    "path" to file.absolutePath,
                    "filename" to entry.filename,
                )
            }
            try {
                // `mkdirs` returns false when the directory already exists, so the recheck covers
                // a concurrent creation.
                if (!exportDir.isDirectory && !exportDir.mkdirs() && !exportDir.isDirectory) {
                    return@withContext null
                }
                val destination = File(exportDir, entry.filename)
                // A later export of the same filename replaces the earlier copy.
                file.copyTo(destination, overwrite = true)
                mapOf(
                    "path" to destination.absolutePath,
                    "filename" to entry.filename,
                )
            } catch (e: Exception) {
                // Any exception, I/O or otherwise, becomes null, matching the not-found result.
                null
            }
        }
}
