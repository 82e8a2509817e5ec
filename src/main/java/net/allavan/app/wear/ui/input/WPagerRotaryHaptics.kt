package net.allavan.app.wear.ui.input

import android.view.HapticFeedbackConstants

/**
 * Идентификаторы хаптики для перелистывания и обрыва листальщика: значения
 * короны из [CrownHapticsProbe], иначе `CONTEXT_CLICK`.
 */
internal object WPagerRotaryHaptics {
    /**
     * This is a getter, so each read uses the probe result. Without it, flip and limit both fall
     * back to CONTEXT_CLICK.
     */
    val flipId: Int
        get() {
            return CrownHapticsProbe.constants?.scrollItemFocus
                ?: HapticFeedbackConstants.CONTEXT_CLICK
        }

    val limitId: Int
        get() {
            return CrownHapticsProbe.constants?.scrollLimit
                ?: HapticFeedbackConstants.CONTEXT_CLICK
        }
}
