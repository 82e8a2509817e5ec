/*
 * Names what a confirmation applies to: either one recording row, or clearing everything with its
 * segment and byte totals.
 */
package net.allavan.app.wear.ui.list

sealed class WRecordingsConfirmTarget {

    data class Row(val row: WRecordingRow) : WRecordingsConfirmTarget()

    data class ClearAll(val segmentCount: Int, val totalBytes: Long) : WRecordingsConfirmTarget()
}
