package net.allavan.app.wear.recording

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.allavan.app.native_.link.session.WatchSessionState
import net.allavan.app.wear.pairing.DeviceSessionClient
import net.allavan.app.wear.pairing.SharedPrefsWatchSessionStore
import net.allavan.app.wear.session.WatchSessionMachineHolder
import net.allavan.stubs.Backend
import net.allavan.stubs.Watch
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
class DeadManSwitchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val home = Files.createTempDirectory("watch").toFile()
    private val backend = Backend(File(home, "server"))
    private val watch = Watch(compose, home)
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun stop() = backend.stop()

    private fun alarmAt() = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()?.triggerAtTime ?: 0L

    private fun recordings() = File(context.filesDir, "Recordings").listFiles()?.size ?: 0

    @Test
    fun theHeartbeatKeepsTheAlarmAheadAndARecordingCutOffByAKilledProcessIsAnnouncedUploadedAndRestarted() {
        watch.boot(fresh = true)
        val session = runBlocking {
            DeviceSessionClient(OkHttpClient()).redeem(backend.baseUrl, backend.newPairingCode(), null, "installation-1", backend.tenantId)
        }
        WatchSessionMachineHolder.authManager(context).store(session!!)
        SharedPrefsWatchSessionStore(context).write(WatchSessionState.SessionActive)
        watch.launch()
        watch.perform("tap:Tap to record")
        watch.perform("allow")
        val first = alarmAt()
        assertTrue(first > 0)
        // The lease is renewed every 30 s.
        watch.passUntil(maxMs = 45_000) { alarmAt() > first }

        // The process dies while recording: nothing renews the lease, and the alarm goes off.
        watch.boot(fresh = false)
        watch.later(61_000)
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(WearDeadManSwitchNotifier.NOTIFICATION_ID)
        assertEquals(WearDeadManSwitchCopy.title(context), posted.extras.getString("android.title"))

        // Tapping it starts the app, whose launch scan sends the cut-off segment, and recording again.
        watch.perform("notification:${WearDeadManSwitchCopy.title(context)}")
        watch.passUntil { watch.shows("LIVE") && backend.uploads().size == 1 }
        assertEquals(2, recordings())
    }
}
