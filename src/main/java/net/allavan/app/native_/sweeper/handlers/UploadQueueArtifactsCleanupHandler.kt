package net.allavan.app.native_.sweeper.handlers

import java.io.File
import net.allavan.app.native_.sweeper.CleanupAction
import net.allavan.app.native_.sweeper.CleanupDecision
import net.allavan.app.native_.sweeper.CleanupHandler
import net.allavan.app.native_.sweeper.SweepContext

/**
 * Stale atomic-write artifact hygiene for the upload queue store: a leftover `<file>.tmp` beside
 * the queue store file is marked for deletion once it is at least [staleAfterMs] old and kept
 * while still within that grace period.
 */
class UploadQueueArtifactsCleanupHandler(
    private val queueStoreFile: File,
    private val staleAfterMs: Long = DEFAULT_STALE_AFTER_MS,
) : CleanupHandler {

    override val entityKind: String = "upload_queue_artifact"

    override suspend fun plan(context: SweepContext): List<CleanupDecision> {
        // A queue store file with no parent, such as a bare relative name, yields no decisions.
        val parent = queueStoreFile.parentFile ?: return emptyList()
        // Only this one sibling is ever examined.
        val tmp = File(parent, "${queueStoreFile.name}.tmp")
        if (!tmp.exists()) return emptyList()

        // Age is measured from the sweep's snapshot time, so every handler judges against the same
        // instant. An mtime later than the snapshot gives a negative age, and the file is kept.
        val ageMs = context.snapshotTakenAtMs - tmp.lastModified()
        // Example: with the 300000 ms default, a file exactly 300000 ms old is deleted and one
        // 299999 ms old is kept.
        return if (ageMs >= staleAfterMs) {
            listOf(
                CleanupDecision(
                    entityKind = entityKind,
                    reason = "stale_atomic_write_tmp",
                    path = tmp.path,
                    sizeEstimateBytes = tmp.length(),
                    action = CleanupAction.Delete,
                )
            )
        } else {
            // Kept files report 0 bytes because nothing is reclaimed.
            listOf(
                CleanupDecision(
                    entityKind = entityKind,
                    reason = "within_grace_period",
                    path = tmp.path,
                    sizeEstimateBytes = 0L,
                    action = CleanupAction.Keep,
                )
            )
        }
    }

    companion object {
        /** Age gate for the `.tmp` file: 5 minutes. */
        const val DEFAULT_STALE_AFTER_MS: Long = 5L * 60L * 1000L
    }
}
