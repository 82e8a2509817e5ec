package net.allavan.app.wear.ui.input

/**
 * Как листальщику поступить с одним событием оси.
 */
sealed interface WPagerRotaryDecision {
    /** Недобрали до порога, либо обрыв, о котором уже сказали. */
    data object None : WPagerRotaryDecision

    /** Упёрлись в крайнюю страницу. */
    data object AtLimit : WPagerRotaryDecision

    /** Перелистнуть на [targetPage]. */
    data class FlipTo(val targetPage: Int) : WPagerRotaryDecision
}
