package net.allavan.app.wear.ui.seggroup

import java.time.Instant
import java.time.ZoneId
import net.allavan.app.native_.recording.local.LocalRecordingItem
import net.allavan.app.wear.ui.list.WRecordingsCopyResolver

/**
 * Pure (Android-free) mapping for the segment list.
 *
 * Preserves the order of the given segments and resolves each row's
 * range/meta copy.
 */
object WSegGroupModel {

    /**
     * Rows for [segments] in the order given, with copy resolved against
     * [copy].
     */
    fun rowsOf(
        segments: List<LocalRecordingItem>,
        copy: WRecordingsCopyResolver,
    ): List<WSegGroupRow> = segments.map { seg ->
        val start = seg.startedAtMs ?: 0L
        // Null when the sidecar lacks the key, the value is not a String, or it is not an ISO-8601
        // instant. The range then has no end and the duration is null.
        val finalMs = (seg.sidecar?.get("segment_finalized_at") as? String)
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // With start 1000 and final 61000, the duration is 60000 ms.
        WSegGroupRow(
            segmentId = seg.identityKey,
            rangeLabel = copy.rangeLabel(
                startMs = start,
                endMs = finalMs,
                zoneId = seg.captureTimezone
                    ?.let { tz -> runCatching { ZoneId.of(tz) }.getOrNull() }
                    ?: ZoneId.systemDefault(),
            ),
            metaLabel = copy.segmentMetaLabel(finalMs?.let { it - start }, seg.fileSizeBytes),
        )
    }
}
