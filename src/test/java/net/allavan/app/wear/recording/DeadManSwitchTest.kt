package net.allavan.app.wear.recording

import android.app.AlarmManager
import android.app.NotificationManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeadManSwitchTest : PairedWatchTest() {
    private fun alarmAt() = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()?.triggerAtTime ?: 0L

    private fun recordings() = File(context.filesDir, "Recordings").listFiles()?.size ?: 0

    @Test
    fun theHeartbeatKeepsTheAlarmAheadAndARecordingCutOffByAKilledProcessIsAnnouncedUploadedAndRestarted() {
        pairedWatch()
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
