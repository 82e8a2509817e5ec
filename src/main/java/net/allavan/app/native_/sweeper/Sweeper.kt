package net.allavan.app.native_.sweeper

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.allavan.app.native_.logging.AppLog

/**
 * Plans and executes file cleanup through a set of [CleanupHandler]s.
 *
 * - Serialises planning and execution behind one mutex.
 * - Re-checks freshness by mtime and refuses to delete files modified since the snapshot.
 * - Refuses to delete any path whose stem (canonical path without extension) matches the
 *   stem of an active segment, so a differing extension does not bypass the check.
 * - Planned deletions never remove recording assets (`.aac`, `.meta`); only explicit
 *   path deletions may.
 */
class Sweeper(
    private val handlers: List<CleanupHandler>,
) {
    private val mutex = Mutex()
    private val log = AppLog.tag("Sweeper")

    suspend fun plan(context: SweepContext): List<CleanupDecision> = mutex.withLock {
        val decisions = mutableListOf<CleanupDecision>()
        for (handler in handlers) {
            try {
                decisions += handler.plan(context)
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown before the catch-all, so cancelling the caller still
                // stops planning. Any other handler failure is logged and skipped, and other
                // handlers' decisions are kept.
                throw cancellation
            } catch (error: Throwable) {
                log.warn("sweeper.handler_plan_failed", mapOf(
                    "entity_kind" to handler.entityKind,
                    "error" to error.toString(),
                ))
            }
        }
        decisions
    }

    suspend fun execute(
        decisions: List<CleanupDecision>,
        context: SweepContext,
    ): List<Pair<CleanupDecision, DeleteOutcome>> = mutex.withLock {
        val activeStems = activeStems(context)
        decisions.filter { it.action == CleanupAction.Delete }.map { decision ->
            decision to deleteOne(decision.path, context, activeStems, allowRecordingAssets = false)
        }
    }

    suspend fun deletePaths(
        paths: List<String>,
        context: SweepContext,
    ): List<Pair<String, DeleteOutcome>> = mutex.withLock {
        val activeStems = activeStems(context)
        paths.map { path ->
            path to deleteOne(path, context, activeStems, allowRecordingAssets = true)
        }
    }

    private fun deleteOne(
        path: String,
        context: SweepContext,
        activeStems: Set<String>,
        allowRecordingAssets: Boolean,
    ): DeleteOutcome {
        if (!allowRecordingAssets && isRecordingAssetPath(path)) {
            log.warn("sweeper.blocked_recording_asset_auto_delete", mapOf("path" to path))
            return DeleteOutcome.Failed
        }
        val stem = stemOf(canonicalOrAbsolute(path))
        if (stem in activeStems) return DeleteOutcome.SkippedActive

        val file = File(path)
        if (!file.exists()) return DeleteOutcome.NotFound
        // A file touched after the snapshot is reported as SkippedActive, not deleted.
        if (file.lastModified() > context.snapshotTakenAtMs) {
            log.warn("sweeper.delete_mtime_after_snapshot", mapOf("path" to path))
            return DeleteOutcome.SkippedActive
        }

        return try {
            // If delete() returns false but the file no longer exists, it was removed by other
            // means, so the outcome still counts as Deleted.
            if (file.delete()) DeleteOutcome.Deleted
            else if (file.exists()) DeleteOutcome.Failed
            else DeleteOutcome.Deleted
        } catch (security: SecurityException) {
            log.warn("sweeper.delete_denied", mapOf("path" to path, "error" to security.toString()))
            DeleteOutcome.Failed
        } catch (io: IOException) {
            log.warn("sweeper.delete_io_uncertain", mapOf("path" to path, "error" to io.toString()))
            DeleteOutcome.IoUncertain
        }
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device locale.
     */
    private fun isRecordingAssetPath(path: String): Boolean =
        File(path).extension.lowercase(Locale.ROOT) in setOf("aac", "meta")

    private fun activeStems(context: SweepContext): Set<String> =
        context.activeSegmentPaths.map { stemOf(canonicalOrAbsolute(it)) }.toSet()

    /**
     * Falling back to the absolute path keeps the active-stem comparison running when
     * canonicalisation fails.
     */
    private fun canonicalOrAbsolute(path: String): String =
        try { File(path).canonicalPath } catch (e: IOException) { File(path).absolutePath }

    private fun stemOf(canonicalPath: String): String {
        val slash = canonicalPath.lastIndexOf(File.separatorChar)
        val dot = canonicalPath.lastIndexOf('.')
        // The dot must come after the last separator, so a dot in a directory name is not read as
        // an extension. For example, "/a.b/c" stays "/a.b/c" and "/x/seg.aac" becomes "/x/seg".
        return if (dot > slash) canonicalPath.substring(0, dot) else canonicalPath
    }
}
