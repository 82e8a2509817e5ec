/*
 * Drives the watch settings page through Compose semantics on a Robolectric watch screen. One test
 * makes the network cellular through Robolectric's connectivity shadow and checks that low-data
 * mode keeps a queued upload from reaching the loopback Backend until the mode is turned off. The
 * other follows the microphone and notification permission rows from not determined to denied to
 * granted. It also checks that tapping a row starts the app-details settings activity and that the
 * rows lock once recording runs.
 */
package net.allavan.app.wear.ui.settings

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import net.allavan.app.native_.upload.EnqueueRequest
import net.allavan.app.wear.recording.WearRecordingLayer
import net.allavan.app.wear.ui.storePairedSession
import net.allavan.app.wear.ui.writeSegment
import net.allavan.app.wear.upload.WUploadPreferences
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
class WSettingsPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val home = Files.createTempDirectory("watch").toFile()
    private val backend = Backend(File(home, "server"))
    /**
     * Phone is built on the same Backend the test stops afterwards, and the upload counts below
     * are read from that Backend's uploads folder.
     */
    private val watch = Watch(compose, home, Phone(backend))
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun stop() = backend.stop()

    @Test
    fun lowDataModeHoldsUploadsOnCellularAndTurningItOffSendsThem() {
        watch.boot(fresh = true)
        watch.launch()
        watch.perform("tap:Start")
        watch.perform("allow")
        watch.pass(6_000)
        // The watch leaves Wi-Fi for a cellular network.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // The active network is given a cellular transport with internet capability, which is the
        // case where low-data mode is expected to hold uploads back.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            },
        )
        watch.perform("tap:Settings")
        watch.perform("tap:Low-data mode")
        assertTrue(WUploadPreferences(context).lowDataModeEnabled)

        // The pipeline queues a finished segment for upload.
        val segment = writeSegment(context, "rec-a", "ls-a", 0, "2026-03-02T09:00:00Z", "2026-03-02T09:05:00Z")
        // The segment is handed straight to the upload executor instead of being recorded. Its
        // tenant-1 and vault-1 match Backend's defaults, so once the upload is released the server
        // accepts and stores it.
        WearRecordingLayer.uploadExecutor.enqueue(
            EnqueueRequest(segment.absolutePath, "2026-03-02T09:00:00Z", "aac", "android_watch", "{}", "tenant-1", "vault-1", 0, "UTC"),
        )
        watch.pass(500)
        // Backend.uploads() counts the files stored under its uploads folder, so zero means no
        // upload has been accepted yet.
        assertEquals(0, backend.uploads().size)

        // Tapping the row again flips the stored preference off, and the held entry goes out
        // without a second enqueue.
        watch.perform("tap:Low-data mode")
        assertFalse(WUploadPreferences(context).lowDataModeEnabled)
        watch.pass(500)
        assertEquals(1, backend.uploads().size)
    }

    @Test
    fun permissionRowsTellTheirStateOpenTheAppSettingsAndLockWhileRecording() {
        watch.boot(fresh = true)
        storePairedSession(context)
        watch.launch()
        watch.perform("tap:Settings")
        watch.node("Microphone: Not determined").performClick()
        // Tapping the microphone row starts an activity rather than asking for the permission.
        // Robolectric's shadow Application records that activity, and the next lines check that it
        // is the app-details screen for this package.
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals(Uri.parse("package:${context.packageName}"), opened.data)
        watch.node("Notifications: Not determined").assertIsDisplayed()

        watch.perform("crown:-300")
        watch.perform("crown:-300")
        // Refused twice, the second time for good (after a first refusal Android asks again).
        watch.perform("tap:Tap to record")
        watch.perform("deny")
        watch.perform("tap:Tap to record")
        watch.perform("deny")
        watch.perform("tap:Confirm")
        watch.perform("tap:Settings")
        // After the second refusal, both rows read Denied instead of Not determined.
        watch.node("Microphone: Denied").assertIsDisplayed()
        watch.node("Notifications: Denied").assertIsDisplayed()

        // Allowed later in the system settings.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        watch.perform("crown:-300")
        watch.perform("crown:-300")
        watch.perform("tap:Tap to record")
        watch.perform("tap:Settings")
        // With recording running after the grant, both permission rows and Re-authorize are
        // disabled, while Low-data mode, checked next, stays usable.
        for (row in listOf("Microphone: Granted", "Notifications: Granted", "Re-authorize")) watch.node(row).assertIsNotEnabled()
        watch.node("Low-data mode").assertIsEnabled()
    }
}
