/*
 * Checks how a running recording reacts to disturbances on the simulated watch: a phone call,
 * memory pressure, low disk space, a headset and a stalled microphone. In most cases the current
 * segment is closed and uploaded, and recording then resumes in a new segment or stops.
 * Notifications are posted for the outcomes the user has to see.
 */
package net.allavan.app.wear.recording

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.test.assertIsDisplayed
import java.io.File
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.wear.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RecordingSafeguardsTest : PairedWatchTest() {
    /**
     * Starts recording on a paired watch and lets one second pass, so a segment is under way.
     */
    private fun recording() {
        pairedWatch()
        watch.perform("tap:Tap to record")
        watch.perform("allow")
        watch.pass(1_000)
    }

    /**
     * Titles of all posted notifications, read from the android.title extra.
     */
    private fun notificationTitles() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    @Test
    fun aCallInterruptsTheRecordingWhichResumesAfterItOrIsGivenUpWithANotification() {
        recording()
        // An active call closes the segment with splitReason interruption and uploads it, while
        // the face shows Reconnecting mic….
        watch.call(active = true)
        watch.passUntil { watch.shows("Reconnecting mic…") && backend.uploads().isNotEmpty() }
        assertEquals("interruption", TransferMetadataSidecar.read(File(segments()[0].path.replace(".aac", ".meta")))!!.splitReason)
        assertEquals(1, backend.uploads().size)

        // When the call ends, recording resumes in a second segment.
        watch.call(active = false)
        watch.passUntil { watch.shows("LIVE") }
        assertEquals(2, segments().size)

        // A call longer than the recovery schedule leaves the recording paused with its notification.
        watch.call(active = true)
        watch.passUntil { context.getString(R.string.interruption_unresolved_title) in notificationTitles() }
    }

    @Test
    fun memoryPressureRollsOverAndAFullDiskStopsTheRecording() {
        recording()
        (context.applicationContext as Application).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        watch.passUntil { backend.uploads().size == 1 }
        assertEquals(2, segments().size)

        // The disk is checked every 30 s; under 10 MB free the recording stops.
        watch.freeStorage(5_000_000L)
        watch.passUntil(maxMs = 45_000) { watch.shows("Tap to record") }
        // Stopping for low disk posts the terminal interruption notification, and the open segment
        // becomes the second upload.
        assertTrue(context.getString(R.string.interruption_terminal_title) in notificationTitles())
        watch.passUntil { backend.uploads().size == 2 }
    }

    @Test
    fun aStalledCaptureIsRebuiltAndAHeadsetRouteIsLockedBackToTheBodyMicrophone() {
        recording()
        watch.connectHeadset()
        val audio = context.getSystemService(AudioManager::class.java)!!
        // Even with the headset connected, the communication device is expected to stay of the
        // built-in speaker type.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)

        // Muting first means the stall that follows shows no sound as well as no file growth.
        watch.microphone.mute = true
        watch.pass(500)
        // The watchdog checks every 10 s; two checks with no growth and no sound rebuild the capture.
        watch.microphone.stall = true
        // The rebuilt capture writes into a new segment.
        watch.passUntil(maxMs = 45_000) { segments().size == 2 }
        watch.microphone.stall = false
        watch.microphone.mute = false
        watch.node("LIVE").assertIsDisplayed()
    }
}
