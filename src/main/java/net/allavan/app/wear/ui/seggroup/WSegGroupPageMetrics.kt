/*
 * Holds the top margin of the Seg-Group page's delete button, as a float.
 */
package net.allavan.app.wear.ui.seggroup

object WSegGroupPageMetrics {
    const val deleteButtonMarginTop = 10f
}
