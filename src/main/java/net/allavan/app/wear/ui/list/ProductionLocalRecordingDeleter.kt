package net.allavan.app.wear.ui.list

import java.io.File
import java.io.IOException
import net.allavan.app.native_.sweeper.DeleteOutcome
import net.allavan.app.native_.sweeper.SweepContext
import net.allavan.app.native_.sweeper.Sweeper
import kotlin.Pair

/**
 * Production [WLocalRecordingDeleter] built on the [Sweeper]. After deleting
 * files it removes the matching transfer-queue entries and cleans up
 * recording directories that the delete left empty.
 */
class ProductionLocalRecordingDeleter(
    private val sweeper: Sweeper,
    private val sweepContextProvider: () -> SweepContext,
    /**
     * Removes queue entries whose canonical path is in the supplied set.
     */
    private val queueEntryCleaner: (Set<String>) -> List<String>,
) : WLocalRecordingDeleter {
    /**
     * Returns only the first sweep's outcomes. The later cleanup sweeps are not reported.
     */
    override suspend fun deleteFiles(paths: List<String>): List<Pair<String, DeleteOutcome>> {
        if (paths.isEmpty()) return emptyList()
        val sweepContext = sweepContextProvider()
        val outcomes = sweeper.deletePaths(paths, sweepContext)
        // Remove the queue entry for each path the sweeper actually deleted,
        // keyed by canonical path (falling back to the absolute path).
        val actuallyDeleted =
            outcomes
                .filter { (_, outcome) -> outcome == DeleteOutcome.Deleted }
                .map { (path, _) -> canonicalOrAbsolute(File(path)) }
        // Only Deleted outcomes clear queue entries. Skipped or failed paths keep theirs. Keys are
        // canonical so they can match the cleaner's set.
        if (actuallyDeleted.isNotEmpty()) {
            queueEntryCleaner(actuallyDeleted.toSet())
        }
        // Empty-session cleanup: delete the remaining segment-level files of
        // recording directories emptied by this call, then the directories.
        val cleanup = pendingEmptyRecordingDirCleanup(paths)
        if (cleanup.segmentLevelPaths.isNotEmpty()) {
            // Each sweep gets a fresh context. Files are swept before their directories, so the
            // directories are empty when their turn comes.
            val manifestCleanupContext = sweepContextProvider()
            sweeper.deletePaths(cleanup.segmentLevelPaths, manifestCleanupContext)
        }
        if (cleanup.recordingDirPaths.isNotEmpty()) {
            val recordingDirCleanupContext = sweepContextProvider()
            sweeper.deletePaths(cleanup.recordingDirPaths, recordingDirCleanupContext)
        }
        return outcomes
    }

    /**
     * canonicalPath can throw IOException. absolutePath does not resolve links or "..", so it may
     * not match the canonical key.
     */
    private fun canonicalOrAbsolute(file: File): String =
        try {
            file.canonicalPath
        } catch (e: IOException) {
            file.absolutePath
        }
}
