package net.allavan.app.wear.ui.seggroup

/**
 * One row in the Seg-Group page's segment list. [rangeLabel] is the range title
 * and [metaLabel] the duration·size line rendered as a subdued label beneath
 * the range title.
 */
data class WSegGroupRow(
    val segmentId: String,
    val rangeLabel: String,
    val metaLabel: String,
)
