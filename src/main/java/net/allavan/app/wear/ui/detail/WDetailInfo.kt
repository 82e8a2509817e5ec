/*
 * Carries the detail page's range label (as title) and duration text.
 */
package net.allavan.app.wear.ui.detail

data class WDetailInfo(
    val title: String,
    val durationLabel: String,
)
