/*
 * Holds one prepared list row for a recording: text labels, a date-header flag, segment count and
 * byte total.
 */
package net.allavan.app.wear.ui.list

data class WRecordingRow(
    val recordingId: String,
    val showDateHeader: Boolean,
    val dateLabel: String,
    val rangeLabel: String,
    val metaLabel: String,
    val segmentCount: Int,
    val totalBytes: Long,
)
