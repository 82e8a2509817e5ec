/*
 * Drives the recorder face through the simulated watch. A tap followed by the permission prompt
 * starts recording, a long hold stops it, and the recording is split into segments that are each
 * uploaded to the stub backend. The checks look at the segment files, their .meta sidecars, the
 * manifest and the foreground service notification.
 */
package net.allavan.app.wear.recording

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import java.io.File
import net.allavan.app.native_.recording.persistence.RecordingSegmentState
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RecordingFaceTest : PairedWatchTest() {
    /**
     * Reads the .meta sidecar next to a segment; the !! fails the test if it is missing.
     */
    private fun sidecar(aac: File) = TransferMetadataSidecar.read(File(aac.parentFile, aac.name.replace(".aac", ".meta")))!!

    private val serviceNotification get() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(WearRecordingService.NOTIFICATION_ID)

    @Test
    fun tappingTheFaceRecordsAndHoldingItStops() {
        pairedWatch()
        watch.perform("tap:Tap to record")
        watch.perform("allow")
        // After 2.5 s the timer reads 00:02 and exactly one segment exists, still in the Recording
        // state.
        watch.pass(2_500)
        watch.node("LIVE").assertIsDisplayed()
        watch.node("00:02").assertIsDisplayed()
        val segment = segments().single()
        assertTrue(segment.length() > 0)
        assertEquals(RecordingSegmentState.Recording, sidecar(segment).segmentState)
        // manifest.json lives in the recording directory, one level above segments.
        assertTrue(File(segment.parentFile.parentFile, "manifest.json").exists())
        assertNotNull(serviceNotification)

        // Let go before two seconds: nothing stops.
        watch.perform("hold:LIVE:800")
        watch.node("LIVE").assertIsDisplayed()

        // A 2.6 s hold passes the two-second threshold and stops recording. The segment is then
        // finalized and uploaded, and the service notification is removed.
        watch.perform("hold:LIVE:2600")
        watch.passUntil { backend.uploads().isNotEmpty() }
        watch.node("Tap to record").assertIsDisplayed()
        assertNotNull(sidecar(segment).segmentFinalizedAt)
        assertEquals(RecordingSegmentState.Uploaded, sidecar(segment).segmentState)
        // The uploaded body has the same byte count as the segment on disk.
        assertEquals(listOf(segment.readBytes().size), backend.uploads().map { it.length().toInt() })
        assertNull(serviceNotification)
    }

    @Test
    fun aRecordingRollsOverAtASilencePastTheSoftLimitAndHandsEachSegmentToUpload() {
        pairedWatch {
            // Set inside beforeLaunch, so both limits are in place when the app starts; with a 2 s
            // soft limit, each silence after it closes a segment.
            WearRecordingLayer.rolloverSoftMsOverride = 2_000
            WearRecordingLayer.rolloverHardMsOverride = 60_000
        }
        watch.perform("tap:Tap to record")
        watch.perform("allow")
        // The voice pauses after 3 s of each 4.2 s; the 800 ms silence window then closes the segment.
        watch.passUntil { segments().size >= 3 }
        watch.perform("hold:LIVE:2600")
        // Stopping also closes the last segment, so the wait ends only when every segment on disk
        // has been uploaded.
        watch.passUntil { backend.uploads().size == segments().size }
        val closed = segments()
        assertTrue(closed.size >= 3)
        assertEquals("silence_window", sidecar(closed.first()).splitReason)
        assertEquals(closed.size, backend.uploads().size)
    }

    @Test
    fun startFailuresShowTheirToasts() {
        pairedWatch()
        // With free storage set to this amount, starting is refused with the Storage full toast
        // and no segment file is created.
        watch.freeStorage(100_000_000L)
        watch.perform("tap:Tap to record")
        watch.perform("allow")
        watch.node("Storage full").assertIsDisplayed()
        assertTrue(segments().isEmpty())
    }
}
