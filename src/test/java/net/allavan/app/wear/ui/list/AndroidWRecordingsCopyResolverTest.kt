/*
 * Checks that the list's labels come from string resources. 3_725_000 ms formats as 1 h 2 min 5 s
 * with a singular segment, 1_500_000 bytes as 1.5 MB, and 150_000 ms since the stop reads as 2 min
 * ago, with the remaining 30 s dropped.
 */
package net.allavan.app.wear.ui.list

import androidx.test.core.app.ApplicationProvider
import net.allavan.app.wear.recording.WearDeadManSwitchCopy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidWRecordingsCopyResolverTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun copyComesFromTheResourcesUnderTheGivenIds() {
        val copy = AndroidWRecordingsCopyResolver(context)
        assertEquals("1 h 2 min 5 s · 1 segment", copy.metaLabel(3_725_000, 1))
        assertEquals("3 segments · 1.5 MB", copy.totalLabel(3, 1_500_000))
        assertEquals("Recording stopped 2 min ago. Tap to start again.", WearDeadManSwitchCopy.body(context, 150_000))
    }
}
