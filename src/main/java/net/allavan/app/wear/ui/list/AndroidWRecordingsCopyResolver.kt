/*
 * Turns recording timestamps, durations, byte counts and segment counts into display text for the
 * Wear recordings list. Every template comes from string resources, and `{name}` placeholders are
 * filled with plain String.replace. The public label methods share helpers: durationText feeds
 * metaLabel and segmentMetaLabel, sizeText feeds totalLabel and segmentMetaLabel, and
 * segmentsCountText feeds metaLabel and totalLabel. A missing duration or end time shows the
 * "--:--" placeholder, and negative inputs are clamped to zero before formatting.
 */
package net.allavan.app.wear.ui.list

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import net.allavan.app.wear.R

/**
 * Default [WRecordingsCopyResolver] for the Wear list page.
 *
 * Resolves all user-facing text from string resources via [Context].
 *
 * Date headers turn a `yyyyMMdd` day key into text using the localized
 * `w_recordings_date_pattern`; invalid keys fall back to the raw number.
 *
 * Segments-count text uses `getQuantityString` with the
 * `w_recordings_segments_count` plural resource.
 *
 * Composes a three-shape duration helper and a one-decimal MB / nearest-1-kB size
 * helper; the segment-group header reuses both.
 */
class AndroidWRecordingsCopyResolver(
    private val context: Context,
) : WRecordingsCopyResolver {
    override fun dateHeader(dayKey: Int): String {
        // Only eight-digit keys can encode a yyyyMMdd date.
        if (dayKey !in 10_000_000..99_999_999) {
            return dayKey.toString()
        }
        // Integer division splits the key into parts. For example, 10001340 gives year 1000, month
        // 13 and day 40, so LocalDate.of throws and the raw "10001340" is returned.
        val year = dayKey / 10000
        val month = (dayKey / 100) % 100
        val day = dayKey % 100
        val localDate =
            try {
                LocalDate.of(year, month, day)
            } catch (e: Throwable) {
                return dayKey.toString()
            }
        val patternString = context.getString(R.string.w_recordings_date_pattern)
        // The first entry of the configuration's locale list is the user's primary locale.
        val locale = context.resources.configuration.locales[0]
        return try {
            // The pattern comes from resources, so a malformed pattern makes ofPattern throw, and
            // the raw key is shown instead.
            DateTimeFormatter.ofPattern(patternString, locale).format(localDate)
        } catch (e: Throwable) {
            dayKey.toString()
        }
    }

    override fun rangeLabel(
        startMs: Long,
        endMs: Long?,
        zoneId: ZoneId,
    ): String {
        val start = Instant.ofEpochMilli(startMs)
        val startText = timeText(start, zoneId)
        if (endMs == null) {
            return "$startText–$UNKNOWN_TIME_PLACEHOLDER"
        }
        // Clamping the end to the start makes an end earlier than the start display as a
        // zero-length range.
        val end = Instant.ofEpochMilli(maxOf(startMs, endMs))
        val endText = timeText(end, zoneId)
        val startDay = start.atZone(zoneId).toLocalDate()
        val endDay = end.atZone(zoneId).toLocalDate()
        // Only day equality is compared. A range from 23:30 to 00:15 the following day gets the
        // next-day marker before the end time, and a range spanning several days still gets that
        // single marker.
        return if (startDay == endDay) {
            "$startText–$endText"
        } else {
            val nextDay = context.getString(R.string.w_recordings_next_day)
            "$startText–$nextDay $endText"
        }
    }

    override fun metaLabel(
        durationMs: Long?,
        segmentCount: Int,
    ): String {
        val durationText = durationMs?.let(::durationText) ?: UNKNOWN_TIME_PLACEHOLDER
        val sessionSummary = context.getString(R.string.w_recordings_session_row_summary)
        return sessionSummary
            .replace("{duration}", durationText)
            .replace("{segmentsText}", segmentsCountText(segmentCount))
    }

    override fun totalLabel(
        segmentCount: Int,
        totalBytes: Long,
    ): String {
        val storageSummary = context.getString(R.string.w_recordings_storage_summary)
        return storageSummary
            .replace("{segmentsText}", segmentsCountText(segmentCount))
            .replace("{size}", sizeText(totalBytes))
    }

    override fun segmentMetaLabel(
        durationMs: Long?,
        sizeBytes: Long,
    ): String {
        val durationText = durationMs?.let(::durationText) ?: UNKNOWN_TIME_PLACEHOLDER
        val template = context.getString(R.string.w_seg_group_meta)
        return template
            .replace("{duration}", durationText)
            .replace("{size}", sizeText(sizeBytes))
    }

    override fun clearAllSucceededToast(): String = context.getString(R.string.w_recordings_clear_all_succeeded)

    override fun deleteSkippedActiveToast(): String = context.getString(R.string.w_recordings_delete_skipped_active)

    override fun deletePartialFailedToast(): String = context.getString(R.string.w_recordings_delete_partial_failed)

    private fun segmentsCountText(segmentCount: Int): String {
        // A negative count becomes zero so plural selection gets a valid quantity. The count is
        // passed twice: once to pick the plural form and once as the format argument.
        val safeCount = maxOf(0, segmentCount)
        return context.resources.getQuantityString(
            R.plurals.w_recordings_segments_count,
            safeCount,
            safeCount,
        )
    }

    fun sizeText(bytes: Long): String {
        val safeBytes = maxOf(0L, bytes)
        val megabytes = safeBytes.toDouble() / 1_000_000.0
        // The threshold of 0.1 MB equals 100,000 bytes. For example, 1,500,000 bytes gives "1.5",
        // and Locale.ROOT keeps a dot as the decimal separator.
        if (megabytes >= 0.1) {
            return context.getString(R.string.w_recordings_size_megabytes)
                .replace("{value}", String.format(Locale.ROOT, "%.1f", megabytes))
        }
        val kilobytes =
            if (safeBytes > 0L) {
                // Rounding to the nearest kilobyte can yield zero. For example, 400 bytes rounds
                // to 0, which is raised to 1 so a nonempty size never reads as 0 kB, and 99,999
                // bytes gives 100.
                maxOf(
                    1L,
                    Math.round(safeBytes.toDouble() / 1_000.0),
                )
            } else {
                0L
            }
        return context.getString(R.string.w_recordings_size_kilobytes)
            .replace("{value}", kilobytes.toString())
    }

    fun durationText(milliseconds: Long): String {
        // Division truncates to whole seconds. For example, 3,725,000 ms gives 3725 s, which is 1
        // h, 2 min and 5 s in the hours template, while 59,999 ms shows only 59 s.
        val totalSeconds = maxOf(0L, milliseconds) / 1000L
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return when {
            hours > 0L ->
                context.getString(R.string.w_recordings_duration_hours_minutes_seconds)
                    .replace("{hours}", hours.toString())
                    .replace("{minutes}", minutes.toString())
                    .replace("{seconds}", seconds.toString())
            // The minutes template is used only when there are no hours, so the hour count is
            // never dropped.
            minutes > 0L ->
                context.getString(R.string.w_recordings_duration_minutes_seconds)
                    .replace("{minutes}", minutes.toString())
                    .replace("{seconds}", seconds.toString())
            else ->
                context.getString(R.string.w_recordings_duration_seconds)
                    .replace("{seconds}", seconds.toString())
        }
    }

    private fun timeText(
        instant: Instant,
        zoneId: ZoneId,
    ): String =
        DateTimeFormatter.ofPattern("HH:mm").withZone(zoneId).format(instant)

    companion object {
        const val UNKNOWN_TIME_PLACEHOLDER = "--:--"
    }
}
