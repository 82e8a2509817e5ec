/*
 * Supplies user-facing text: toasts for skipped, partially failed and fully cleared deletes, day
 * headers from an integer day key, and labels for duration with segment count, totals, time ranges
 * in a given zone, and per-segment size.
 */
package net.allavan.app.wear.ui.list

import java.time.ZoneId

interface WRecordingsCopyResolver {

    fun deleteSkippedActiveToast(): String

    fun deletePartialFailedToast(): String

    fun clearAllSucceededToast(): String

    fun dateHeader(dayKey: Int): String

    fun metaLabel(durationMs: Long?, segmentCount: Int): String

    fun totalLabel(segmentCount: Int, totalBytes: Long): String

    fun rangeLabel(startMs: Long, endMs: Long?, zoneId: ZoneId): String

    fun segmentMetaLabel(durationMs: Long?, sizeBytes: Long): String
}
