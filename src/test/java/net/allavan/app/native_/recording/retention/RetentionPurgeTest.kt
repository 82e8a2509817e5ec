/*
 * Runs a full watch, phone and backend simulation to check retention purging. Two segments are
 * recorded after pairing: the first uploads and the second is left failing with 503. The backend
 * then publishes a retention policy, and a network drop and return prompts maintenance. The test
 * checks that the policy was fetched, that only the uploaded segment and its sidecar were removed
 * along with its queue entry, and that the recordings list shows one segment fewer.
 */
package net.allavan.app.native_.recording.retention

import android.content.Context
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.upload.UploadEntryState
import net.allavan.app.wear.upload.pair
import net.allavan.app.wear.upload.queueEntries
import net.allavan.app.wear.upload.recordSegment
import net.allavan.app.wear.upload.until
import net.allavan.stubs.Backend
import net.allavan.stubs.Phone
import net.allavan.stubs.Watch
import org.junit.After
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
class RetentionPurgeTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A fresh temp folder holds the watch's state, with the backend's under its "server"
     * subfolder.
     */
    private val home = Files.createTempDirectory("watch").toFile()
    private val backend = Backend(File(home, "server"))
    private val watch = Watch(compose, home, Phone(backend))
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Stops the backend after each test.
     */
    @After fun stop() = backend.stop()

    @Test
    fun aPolicyInEffectPurgesTheUploadedSegmentsAndKeepsTheOthers() {
        watch.boot(fresh = true)
        watch.launch()
        watch.pair()
        watch.recordSegment(first = true)
        // From here the backend answers uploads with 503, so the second segment's entry stays
        // FailedRecoverable.
        backend.uploadFailureStatus = 503
        watch.recordSegment()
        // single fails the test unless exactly one entry is in each state.
        val uploaded = queueEntries(context).single { it.state == UploadEntryState.Completed }
        val waiting = queueEntries(context).single { it.state == UploadEntryState.FailedRecoverable }
        watch.perform("tap:Recordings")
        watch.perform("tap:View all")
        // Before the policy both segments are listed.
        watch.node("2 segments").assertIsDisplayed()
        watch.perform("back")

        // From now on the backend serves retention revision 1; the GET checked below shows the
        // watch fetched it.
        backend.retention(revision = 1, purgeThroughRevision = 1, effectiveLocal = false)
        // The network coming back is one of the coordinator's maintenance triggers.
        watch.network(null)
        watch.network(NetworkCapabilities.TRANSPORT_WIFI)
        // Waits until the purge has removed one of the two queue entries.
        watch.until { queueEntries(context).size == 1 }

        assertTrue("GET /tenants/tenant-1/recording-retention 200" in backend.calls)
        // The entry left is the one whose upload failed.
        assertEquals(listOf(waiting.uploadId), queueEntries(context).map { it.uploadId })
        val purged = File(uploaded.filePath)
        assertFalse(purged.exists())
        // The purge removes the segment's sidecar along with the segment.
        assertFalse(File(purged.parentFile, RecordingFilename.sidecarFor(purged.name)).exists())
        assertTrue(File(waiting.filePath).exists())
        watch.perform("tap:View all")
        // The recordings list now counts one segment.
        watch.node("1 segment").assertIsDisplayed()
    }
}
