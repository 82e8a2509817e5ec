package net.allavan.app.native_.sweeper.handlers

import java.io.File
import net.allavan.app.native_.sweeper.CleanupAction
import net.allavan.app.native_.sweeper.CleanupDecision
import net.allavan.app.native_.sweeper.CleanupHandler
import net.allavan.app.native_.sweeper.SweepContext

/**
 * Count-based retention for the diagnostic logs: keeps the [maxFiles] newest `allavan-*.log`
 * files by file mtime and marks the rest for deletion.
 */
class LogRetentionCleanupHandler(
    private val logsDir: File,
    private val maxFiles: Int = DEFAULT_MAX_FILES,
) : CleanupHandler {

    override val entityKind: String = "native_log"

    override suspend fun plan(context: SweepContext): List<CleanupDecision> {
        // A missing or unreadable directory makes listFiles return null, so nothing is planned.
        // The name match is case-sensitive, so `allavan-x.LOG` is never counted or deleted.
        val files = logsDir.listFiles { file ->
            file.isFile && file.name.startsWith("allavan-") && file.name.endsWith(".log", false)
        } ?: return emptyList()
        // lastModified() returns 0 for a file it cannot read, so such a file sorts oldest and is
        // deleted first.
        val newestFirst = files.sortedByDescending { it.lastModified() }
        // Example: with 6 matching files and maxFiles 4, indices 0–3 are kept and 4–5 are deleted.
        // A maxFiles of 0 or less deletes them all.
        return newestFirst.mapIndexed { index, file ->
            if (index < maxFiles) {
                // Kept files report 0 bytes because nothing is reclaimed.
                CleanupDecision(
                    entityKind = entityKind,
                    reason = "within_retention_window",
                    path = file.path,
                    sizeEstimateBytes = 0L,
                    action = CleanupAction.Keep,
                )
            } else {
                CleanupDecision(
                    entityKind = entityKind,
                    reason = "aged",
                    path = file.path,
                    sizeEstimateBytes = file.length(),
                    action = CleanupAction.Delete,
                )
            }
        }
    }

    companion object {
        /** Default number of newest log files that are kept. */
        const val DEFAULT_MAX_FILES: Int = 4
    }
}
