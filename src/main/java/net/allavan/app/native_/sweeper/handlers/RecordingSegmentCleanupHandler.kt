/*
 * Walks the recordings tree for .aac segments and turns each into a Keep decision, so no segment
 * is planned for deletion. The reason is retention_purge_intent when the segment's canonical path
 * is in the provider's set, and manual_delete_only otherwise.
 */
package net.allavan.app.native_.sweeper.handlers

import java.io.File
import java.io.IOException
import net.allavan.app.native_.sweeper.CleanupAction
import net.allavan.app.native_.sweeper.CleanupDecision
import net.allavan.app.native_.sweeper.CleanupHandler
import net.allavan.app.native_.sweeper.SweepContext

/**
 * Enumerates and classifies recording segments. Recording segments are retention-exempt:
 * [CleanupAction.Keep] is the only action proposed here. The reason distinguishes segments the
 * retention policy would otherwise purge from segments that may only be deleted manually.
 */
class RecordingSegmentCleanupHandler(
    private val recordingsRoot: File,
    private val retentionPurgeIntentPathsProvider: () -> Set<String> = { emptySet() },
) : CleanupHandler {

    override val entityKind: String = "recording_segment"

    override suspend fun plan(context: SweepContext): List<CleanupDecision> {
        // The provider is read once per plan call, and if it throws, an empty set is used, so
        // every segment gets manual_delete_only.
        val purgeIntent = runCatching { retentionPurgeIntentPathsProvider() }.getOrDefault(emptySet())
        return enumerateSegments(recordingsRoot).map { segment ->
            CleanupDecision(
                entityKind = entityKind,
                reason = if (canonicalOf(segment) in purgeIntent) {
                    "retention_purge_intent"
                } else {
                    "manual_delete_only"
                },
                path = segment.path,
                sizeEstimateBytes = 0L,
                action = CleanupAction.Keep,
            )
        }
    }

    /** Depth-first `*.aac` enumeration. */
    private fun enumerateSegments(root: File): List<File> {
        // A missing or unreadable directory yields null, which ends that branch with no segments.
        val entries = root.listFiles() ?: return emptyList()
        val segments = mutableListOf<File>()
        for (entry in entries) {
            if (entry.isDirectory) {
                segments += enumerateSegments(entry)
            } else if (entry.extension == "aac") {
                segments += entry
            }
        }
        return segments
    }

    // If the canonical path cannot be resolved, the absolute path is compared against the
    // purge-intent set instead.
    private fun canonicalOf(file: File): String =
        try {
            file.canonicalPath
        } catch (e: IOException) {
            file.absolutePath
        }
}
