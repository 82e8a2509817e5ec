/*
 * Exercises the recordings pages on a paired watch seeded with segment files. The recent page
 * groups segments into sessions and shows the newest two, while View all shows the totals and
 * every session under its day. Swiping a row or using Clear all deletes sessions, and each
 * deletion is checked on disk and in the upload queue. The tests fill that queue by hand, as the
 * pipeline would. The last test moves a file's modified time forward to check that a segment still
 * being written is kept.
 */
package net.allavan.app.wear.ui.list

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import net.allavan.app.native_.upload.EnqueueRequest
import net.allavan.app.native_.upload.UploadWorkerDependencies
import net.allavan.app.wear.recording.WearRecordingLayer
import net.allavan.app.wear.ui.storePairedSession
import net.allavan.app.wear.ui.writeSegment
import net.allavan.stubs.Watch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
class WRecordingsPagesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val watch = Watch(compose, Files.createTempDirectory("watch").toFile())
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun pairedWatch() {
        watch.boot(fresh = true)
        storePairedSession(context)
    }

    /**
     * Counting all matching nodes lets zero be the passing case, so this asserts the text is
     * absent rather than hidden.
     */
    private fun gone(text: String) = assertTrue(compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty())

    @Test
    fun recentShowsTheNewestTwoSessionsAndViewAllShowsTheTotalsAndEverySession() {
        pairedWatch()
        // Six segments in three sessions: two for rec-a on the first day, then one for rec-b and
        // three for rec-c on the next.
        writeSegment(context, "rec-a", "ls-a", 0, "2026-03-01T09:00:00Z", "2026-03-01T09:05:00Z")
        writeSegment(context, "rec-a", "ls-a", 1, "2026-03-01T09:05:00Z", "2026-03-01T09:10:00Z")
        writeSegment(context, "rec-b", "ls-b", 0, "2026-03-02T10:00:00Z", "2026-03-02T10:05:00Z")
        for (i in 0..2) {
            // i = 0..2 gives the ranges 14:00–14:10, 14:10–14:20 and 14:20–14:30, so the rec-c
            // session spans 30 minutes.
            writeSegment(context, "rec-c", "ls-c", i, "2026-03-02T14:${i}0:00Z", "2026-03-02T14:${i + 1}0:00Z")
        }
        watch.launch()
        watch.perform("tap:Recordings")
        watch.node("Mon, Mar 2").assertIsDisplayed()
        watch.node("14:00–14:30").assertIsDisplayed()
        watch.node("30 min 0 s · 3 segments").assertIsDisplayed()
        watch.node("10:00–10:05").assertIsDisplayed()
        watch.node("5 min 0 s · 1 segment").assertIsDisplayed()
        // The recent page shows only the two newest sessions, rec-c and rec-b, which leaves out
        // rec-a.
        gone("09:00–09:10")

        watch.perform("tap:View all")
        // Six segments of 32_000 bytes make 192_000 bytes, which shows as 0.2 MB.
        watch.node("6 segments · 0.2 MB").assertIsDisplayed()
        watch.node("Clear all").assertIsDisplayed()
        watch.node("14:00–14:30").assertIsDisplayed()
        // Scrolls down to bring the older rows into view.
        watch.perform("swipe:up")
        watch.node("10:00–10:05").assertIsDisplayed()
        watch.node("Sun, Mar 1").assertIsDisplayed()
        watch.node("09:00–09:10").assertIsDisplayed()
        watch.node("10 min 0 s · 2 segments").assertIsDisplayed()
    }

    @Test
    fun swipingARowDeletesItsSessionAndClearAllDeletesTheRest() {
        pairedWatch()
        val kept = writeSegment(context, "rec-a", "ls-a", 0, "2026-03-02T09:00:00Z", "2026-03-02T09:05:00Z")
        val deleted = listOf(
            writeSegment(context, "rec-b", "ls-b", 0, "2026-03-02T10:00:00Z", "2026-03-02T10:05:00Z"),
            writeSegment(context, "rec-b", "ls-b", 1, "2026-03-02T10:05:00Z", "2026-03-02T10:10:00Z"),
        )
        watch.launch()
        // The pipeline queues each finished segment for upload.
        for (segment in deleted + kept) {
            // Each entry carries the file's absolute path and the epoch milliseconds taken from
            // its name, which matches the layout writeSegment uses.
            WearRecordingLayer.uploadExecutor.enqueue(
                EnqueueRequest(
                    segment.absolutePath, "2026-03-02T10:00:00Z", "aac", "android_watch", "{}", "tenant-1", "vault-1",
                    segment.name.removeSuffix(".aac").toLong(), "UTC",
                ),
            )
        }
        // Reduces the queue to file names so it can be compared with the segments' names.
        fun queued() = UploadWorkerDependencies.queue!!.entries().map { File(it.filePath).name }.toSet()
        // One queue entry for each of the three segments.
        assertEquals(3, queued().size)

        watch.perform("tap:Recordings")
        watch.perform("swipe:left:10:00–10:10")
        // The row is picked by its session's time range, and the prompt counts both of its
        // segments.
        watch.node("2 segments will be deleted from this watch.").assertIsDisplayed()
        watch.perform("tap:Confirm")
        for (segment in deleted) {
            assertFalse(segment.exists())
            // Each segment's .meta sidecar is deleted along with it.
            assertFalse(File(segment.parentFile, segment.name.replace(".aac", ".meta")).exists())
        }
        // With its last segment gone, the whole recording folder is removed.
        assertFalse(File(context.filesDir, "Recordings/rec-b").exists())
        // Queue entries for deleted files are dropped, which leaves only the kept one.
        assertEquals(setOf(kept.name), queued())
        gone("10:00–10:10")
        watch.node("09:00–09:05").assertIsDisplayed()

        watch.perform("tap:View all")
        watch.perform("tap:Clear all")
        // One segment of 32_000 bytes is reported as 32 kB.
        watch.node("1 segment (32 kB) will be deleted from this watch.").assertIsDisplayed()
        watch.perform("tap:Confirm")
        watch.passUntil { watch.shows("All deleted") }
        assertFalse(kept.exists())
        assertEquals(emptySet<String>(), queued())
        watch.node("No recordings").assertIsDisplayed()
        watch.node("Tap the watch face to record").assertIsDisplayed()
    }

    @Test
    fun aSegmentWrittenDuringTheDeleteIsKeptWithItsToast() {
        pairedWatch()
        val segment = writeSegment(context, "rec-a", "ls-a", 0, "2026-03-02T09:00:00Z", "2026-03-02T09:05:00Z")
        watch.launch()
        watch.perform("tap:Recordings")
        // The recorder is still writing to it after the delete's snapshot.
        segment.setLastModified(System.currentTimeMillis() + 60_000)
        watch.perform("swipe:left:09:00–09:05")
        watch.perform("tap:Confirm")
        watch.passUntil { watch.shows("Live one kept") }
        assertTrue(segment.exists())
    }
}
