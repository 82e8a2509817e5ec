/*
 * Checks WearPendingListeningActionStore.consumeLaunchIntent on intents that carry the
 * interruption alert source and a creation time.
 */
package net.allavan.app.wear.recording

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WearPendingListeningActionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a launch intent with the interruption alert source and createdAtMs, and reports
     * whether consuming it at nowMs is accepted.
     */
    private fun tap(createdAtMs: Long, nowMs: Long): Boolean {
        val intent = Intent()
            .putExtra(WearPendingListeningActionStore.EXTRA_LISTENING_ACTION_SOURCE, WearPendingListeningActionStore.SOURCE_INTERRUPTION_ALERT)
            .putExtra(WearPendingListeningActionStore.EXTRA_LISTENING_ACTION_CREATED_AT_MS, createdAtMs)
        return WearPendingListeningActionStore.consumeLaunchIntent(context, intent, nowMs)
    }

    @Test
    fun aNotificationStartsRecordingOncePerNonceWithinTenMinutes() {
        // Expected results, in order: a first tap 1 000 ms after creation is accepted; the same
        // createdAt again is refused; a tap 600 001 ms old is refused; a createdAt later than now
        // is refused; a tap exactly 600 000 ms old is accepted. The last case shows the refused
        // late tap did not use up createdAt 5 000.
        assertEquals(
            listOf(true, false, false, false, true),
            listOf(
                tap(createdAtMs = 1_000, nowMs = 2_000),
                tap(createdAtMs = 1_000, nowMs = 3_000),
                tap(createdAtMs = 5_000, nowMs = 605_001),
                tap(createdAtMs = 9_000, nowMs = 8_000),
                tap(createdAtMs = 5_000, nowMs = 605_000),
            ),
        )
    }
}
