/*
 * Fixed numbers only, with no logic: the sizes are floats and the font weight is an integer.
 */
package net.allavan.app.wear.ui.detail

/** Layout and typography values for the recording detail page. */
object WDetailPageMetrics {
    const val safeTop = 30.0f
    const val headerHeight = 19.0f
    const val headerPaddingHorizontal = 16.0f
    const val headerMarginBottom = 8.0f
    /**
     * Equals safeTop + headerHeight + headerMarginBottom (30 + 19 + 8 = 57), the point just below
     * the header's bottom margin.
     */
    const val midTop = 57.0f
    const val midLeft = 29.0f
    const val midWidth = 140.0f
    const val midHeight = 171.0f
    const val headerFontSize = 15.0f
    const val headerFontWeight = 650
    const val headerTracking = -0.075f
    const val disabledAlpha = 0.6f
    const val contentGap = 8.0f
    const val playButtonSize = 52.0f
    const val playIconSize = 24.0f
    const val durationFontSize = 11.0f
    /**
     * Same value as midWidth, 140.
     */
    const val progressTrackWidth = 140.0f
    const val progressTrackHeight = 5.0f
}
