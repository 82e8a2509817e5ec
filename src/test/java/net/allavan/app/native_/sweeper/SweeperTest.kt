/*
 * Checks the Sweeper in two ways. First, deletePaths decides per path against a SweepContext
 * holding the active paths and a snapshot time. Second, four cleanup handlers build a plan over a
 * shared fixture folder, CacheClearPlanner sums that plan per category and reason, and
 * CacheClearExecutor deletes only the chosen categories unless recording blocks it. Files are
 * created in a TemporaryFolder with chosen ages and sizes, so each handler's decision can be
 * traced to one file.
 */
package net.allavan.app.native_.sweeper

import java.io.File
import kotlinx.coroutines.runBlocking
import net.allavan.app.native_.sweeper.DeleteOutcome.Deleted
import net.allavan.app.native_.sweeper.DeleteOutcome.NotFound
import net.allavan.app.native_.sweeper.DeleteOutcome.SkippedActive
import net.allavan.app.native_.sweeper.handlers.LogRetentionCleanupHandler
import net.allavan.app.native_.sweeper.handlers.RecordingSegmentCleanupHandler
import net.allavan.app.native_.sweeper.handlers.UpdateArtifactsCleanupHandler
import net.allavan.app.native_.sweeper.handlers.UploadQueueArtifactsCleanupHandler
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SweeperTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Truncated to whole seconds, e.g. 12 345 ms becomes 12 000, and used both as the snapshot
     * time and as the base for file ages.
     */
    private val now = System.currentTimeMillis() / 1000 * 1000

    /**
     * The modification time is set ageMs before now, so a negative age puts it in the future.
     */
    private fun file(path: String, ageMs: Long = 60_000, size: Int = 10): File =
        File(tmp.root, path).apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(size))
            setLastModified(now - ageMs)
        }

    @Test
    fun deletePathsSkipsTheActiveSegmentAndReportsEachPath() = runBlocking {
        val active = file("Recordings/r1/segments/2.aac")
        // Only the .aac path is in the active set, yet its sidecar is skipped too.
        val activeSidecar = file("Recordings/r1/segments/2.meta")
        val closed = file("Recordings/r1/segments/1.aac")
        // Modified after the snapshot time, so it is treated as active and skipped.
        val touchedAfterSnapshot = file("Recordings/r1/segments/3.aac", ageMs = -60_000)
        // Never created, so it is reported NotFound.
        val missing = File(tmp.root, "Recordings/r1/segments/0.aac")
        val paths = listOf(active, activeSidecar, closed, touchedAfterSnapshot, missing).map { it.path }

        // No handlers are needed for direct deletion, and each outcome comes back paired with its
        // input path in order.
        val outcomes = Sweeper(emptyList()).deletePaths(paths, SweepContext(setOf(active.path), now))

        assertEquals(paths.zip(listOf(SkippedActive, SkippedActive, Deleted, SkippedActive, NotFound)), outcomes)
        assertEquals(listOf(true, true, false, true), listOf(active, activeSidecar, closed, touchedAfterSnapshot).map { it.exists() })
    }

    private fun sweeperOverFiles(): Sweeper {
        (1..6).forEach { file("logs/allavan-$it.log", ageMs = 60_000L * it, size = 100) }
        file("logs/allavan.log")
        // The temp file's age equals the stale threshold exactly, and that is enough for it to
        // count as stale.
        file("upload/upload_queue.json.tmp", ageMs = UploadQueueArtifactsCleanupHandler.DEFAULT_STALE_AFTER_MS, size = 7)
        file("Recordings/r1/segments/1.aac")
        // With current build 120, the build-120 package is reported as installed, the 121 package
        // is kept, and the partial download is unrecognized. The recording segment is not planned
        // at all.
        file("cache/app_update/allavan-120.apk", size = 50)
        file("cache/app_update/allavan-121.apk")
        file("cache/app_update/partial.download", size = 5)
        return Sweeper(
            listOf(
                LogRetentionCleanupHandler(File(tmp.root, "logs")),
                RecordingSegmentCleanupHandler(File(tmp.root, "Recordings")),
                UploadQueueArtifactsCleanupHandler(File(tmp.root, "upload/upload_queue.json")),
                UpdateArtifactsCleanupHandler(File(tmp.root, "cache"), currentBuildNumber = 120),
            ),
        )
    }

    private fun remaining(): List<String> =
        tmp.root.walk().filter { it.isFile }.map { it.relativeTo(tmp.root).path }.sorted().toList()

    @Test
    fun plannerSumsTheReclaimableFilesPerCategoryAndReason() = runBlocking {
        // Nothing is active, and the rows come out ordered by category and then reason.
        val rows = CacheClearPlanner.aggregate(sweeperOverFiles().plan(SweepContext(emptySet(), now)))

        assertEquals(
            listOf(
                ReclaimableRow("native_log", "aged", 200, 2),
                ReclaimableRow("update_artifact", "unrecognized_artifact", 5, 1),
                ReclaimableRow("update_artifact", "update_installed", 50, 1),
                ReclaimableRow("upload_queue_artifact", "stale_atomic_write_tmp", 7, 1),
            ),
            rows,
        )
    }

    @Test
    fun cacheClearDeletesOnlyTheChosenCategoriesAndNothingWhileRecording() = runBlocking {
        val executor = CacheClearExecutor(sweeperOverFiles())
        val context = SweepContext(emptySet(), now)

        // While recording with enforcement on, the clear reports recordingActive and lists no
        // categories.
        assertEquals(
            mapOf("overall" to "recordingActive", "categories" to emptyList<Any>()),
            executor.clear(null, enforceNotRecording = true, isRecording = true, context = context),
        )
        // The positional flags are enforceNotRecording true and isRecording false, so this clear
        // goes ahead.
        val result = executor.clear(listOf("native_log", "upload_queue_artifact"), true, false, context)

        // Zeros for skipped, uncertain and failed mean every planned file in the chosen categories
        // was deleted.
        fun row(category: String, reason: String, bytes: Long, deleted: Int) = mapOf(
            "category" to category, "reason" to reason, "reclaimedBytes" to bytes,
            "deleted" to deleted, "skippedActive" to 0, "ioUncertain" to 0, "failed" to 0,
        )
        assertEquals(
            mapOf(
                "overall" to "completed",
                "categories" to listOf(
                    row("native_log", "aged", 200, 2),
                    row("upload_queue_artifact", "stale_atomic_write_tmp", 7, 1),
                ),
            ),
            result,
        )
        // The update artifacts and the segment stay because their categories were not chosen; logs
        // 5 and 6 and the queue temp file are gone.
        assertEquals(
            listOf(
                "Recordings/r1/segments/1.aac", "cache/app_update/allavan-120.apk", "cache/app_update/allavan-121.apk",
                "cache/app_update/partial.download", "logs/allavan-1.log", "logs/allavan-2.log", "logs/allavan-3.log",
                "logs/allavan-4.log", "logs/allavan.log",
            ),
            remaining(),
        )
    }
}
