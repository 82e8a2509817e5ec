/*
 * Checks the page that lists one recording's segments. Three back-to-back ten-minute segments
 * written under rec-c appear as one entry labelled 14:00–14:30, and its page shows each segment's
 * time range with a duration and size line. Confirming Delete removes the rec-c folder from
 * filesDir and leaves the empty recordings list.
 */
package net.allavan.app.wear.ui.seggroup

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import net.allavan.app.wear.ui.storePairedSession
import net.allavan.app.wear.ui.writeSegment
import net.allavan.stubs.Watch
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
class WSegGroupPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val watch = Watch(compose, Files.createTempDirectory("watch").toFile())
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun aSessionsSegmentsListAndDeletingTheSessionClosesThePage() {
        watch.boot(fresh = true)
        storePairedSession(context)
        writeSegment(context, "rec-c", "ls-c", 0, "2026-03-02T14:00:00Z", "2026-03-02T14:10:00Z")
        // Only this segment gets an explicit size: 1_500_000 bytes is expected as 1.5 MB on the
        // second row, while segment 2, written without one, is expected as 32 kB.
        writeSegment(context, "rec-c", "ls-c", 1, "2026-03-02T14:10:00Z", "2026-03-02T14:20:00Z", bytes = 1_500_000)
        writeSegment(context, "rec-c", "ls-c", 2, "2026-03-02T14:20:00Z", "2026-03-02T14:30:00Z")
        watch.launch()
        watch.perform("tap:Recordings")
        watch.perform("tap:14:00–14:30")
        watch.node("14:00–14:10").assertIsDisplayed()
        watch.node("14:10–14:20").assertIsDisplayed()
        watch.node("10 min 0 s · 1.5 MB").assertIsDisplayed()
        watch.node("14:20–14:30").assertIsDisplayed()
        watch.node("10 min 0 s · 32 kB").assertIsDisplayed()

        watch.perform("swipe:up")
        watch.perform("tap:Delete")
        // The confirmation counts all three segments, so Delete acts on the whole recording rather
        // than on one row.
        watch.node("3 segments will be deleted from this watch.").assertIsDisplayed()
        watch.perform("tap:Confirm")
        watch.pass(500)
        assertFalse(File(context.filesDir, "Recordings/rec-c").exists())
        // No node anywhere still shows the first segment's label, so the segment page itself has
        // closed.
        assertTrue(compose.onAllNodes(hasText("14:00–14:10")).fetchSemanticsNodes().isEmpty())
        watch.node("No recordings").assertIsDisplayed()
    }
}
