package net.allavan.app.wear.ui.face

import java.util.Locale
import kotlin.math.max

/**
 * Pure formatting helpers for the content layer's status strings.
 *
 * Elapsed time is formatted as `MM:SS`, or `HH:MM:SS` from one hour on; negative input counts as zero.
 */
object WFaceStatusSlot {

    fun formatElapsed(elapsedMs: Long): String {
        // Integer division drops partial seconds, so 3_725_000 ms gives 3725 s, shown as
        // "01:02:05", and 59_999 ms shows as "00:59".
        val totalSeconds = max(0L, elapsedMs / 1000)
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours >= 1) {
            // Locale.ROOT keeps ASCII digits whatever the device locale.
            String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
        }
    }
}
