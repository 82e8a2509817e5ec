package net.allavan.app.wear.ui.detail

import java.time.Instant
import java.time.ZoneId

import net.allavan.app.native_.recording.local.LocalRecordingItem
import net.allavan.app.wear.ui.list.WRecordingsCopyResolver

/**
 * Produces the detail-page info strings from a [LocalRecordingItem].
 *
 * The recording range runs from `startedAtMs` (start) to the sidecar
 * `segment_finalized_at` (end, ISO-8601). The range text is localized to the
 * item's `captureTimezone`, falling back to the device timezone when it is
 * absent or unparseable. The end, and so the duration, may be null.
 */
object WDetailModel {
    /**
     * [durationText] formats the recording duration in milliseconds (null when
     * the end is unknown). [rangeResolver] formats the range label.
     */
    fun of(
        item: LocalRecordingItem,
        rangeResolver: WRecordingsCopyResolver,
        durationText: (durationMs: Long?) -> String,
    ): WDetailInfo {
        // A missing start becomes epoch 0, so range and duration count from 1970.
        val start = item.startedAtMs ?: 0L
        // A non-string or malformed value gives a null end instead of throwing.
        val endMs = (item.sidecar?.get("segment_finalized_at") as? String)
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        // An unknown zone ID falls back to the device zone just like a missing one.
        val zone = item.captureTimezone?.let { id ->
            runCatching { ZoneId.of(id) }.getOrNull() ?: ZoneId.systemDefault()
        } ?: ZoneId.systemDefault()
        val range = rangeResolver.rangeLabel(start, endMs, zone)
        // Example: start 1000, end 61000 gives 60000 ms; a null end passes null.
        val duration = durationText(endMs?.minus(start))
        return WDetailInfo(range, duration)
    }
}
