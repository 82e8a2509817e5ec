/*
 * Fixed font sizes, line heights, margins, tracking and heights for the recordings list page.
 */
package net.allavan.app.wear.ui.list

object WRecordingsPageMetrics {
    const val rowRangeFontSize = 15f
    const val rowRangeLineHeight = 18f
    const val rowMetaFontSize = 12f
    const val totalFontSize = 12f
    /**
     * The line height is 1.3 times its font size: 12 × 1.3 = 15.6.
     */
    const val totalLineHeight = 15.6f
    const val totalMarginTop = 10f
    const val totalMarginBottom = 10f
    const val totalTracking = 1f
    const val clearAllFontSize = 13f
    /**
     * The two heights are whole numbers, while every other metric here is a Float.
     */
    const val clearAllButtonHeight = 44
    const val clearAllButtonMarginBottom = 10f
    const val viewAllHeight = 40
    const val emptyTitleFontSize = 13f
    const val emptySubtitleFontSize = 12f
    const val emptySubtitleLineHeight = 17.4f
    const val dateHeaderFontSize = 12f
    const val actionButtonHorizontalPadding = 18f
}
