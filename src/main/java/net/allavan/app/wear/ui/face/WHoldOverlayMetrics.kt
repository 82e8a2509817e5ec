/*
 * Fixed sizing constants for the hold overlay, plus the filled width of its progress bar.
 */
package net.allavan.app.wear.ui.face

import net.allavan.app.wear.ui.state.WearHoldInteractionState

object WHoldOverlayMetrics {
    const val paddingTop = 40f
    const val paddingBottom = 0f
    const val paddingHorizontal = 24f
    const val contentGap = 7f
    const val trackWidth = 96f
    const val trackHeight = 2.5f
    const val textFontSize = 14f
    const val textTracking = 1.4f 

    /**
     * Clamps progress before scaling, so 0.5 gives 48, and 1.3 stops at the full 96.
     */
    fun barWidthDp(state: WearHoldInteractionState): Float {
        return trackWidth * state.progress.coerceIn(0f, 1f)
    }
}
