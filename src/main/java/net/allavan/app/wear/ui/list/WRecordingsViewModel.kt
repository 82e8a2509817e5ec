package net.allavan.app.wear.ui.list

import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import net.allavan.app.native_.recording.local.LocalRecordingItem
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.sweeper.DeleteOutcome
import net.allavan.app.wear.ui.common.WToastController

// For each distinct, now-empty recording directory: the directory itself and its parent's
// manifest.json (if present) go in the first list, the parent directory in the second.
fun pendingEmptyRecordingDirCleanup(paths: List<String>): RecordingDirCleanupPlan {
    // Each path contributes its parent directory; distinct() checks a directory shared by several
    // paths only once.
    val candidates = paths.map { File(it) }.mapNotNull { it.parentFile }.distinct()
    val segmentLevelPaths = mutableListOf<String>()
    val dirs = mutableListOf<String>()
    for (dir in candidates) {
        if (!dir.isDirectory) continue
        // listFiles() returns null on an I/O error; such directories are skipped.
        val entries = dir.listFiles() ?: continue
        if (entries.isNotEmpty()) continue
        val parent = dir.parentFile ?: continue
        val manifest = File(parent, "manifest.json")
        if (manifest.exists()) segmentLevelPaths += manifest.absolutePath
        segmentLevelPaths += dir.absolutePath
        dirs += parent.absolutePath
    }
    return RecordingDirCleanupPlan(segmentLevelPaths, dirs)
}

/**
 * List-screen view-model. Owns the scan + the grouped summary rows so the
 * screen stays a dumb observer of [rows] and can forward user intents through
 * these functions.
 *
 * Items are grouped by the sidecar's `live_session_id` (falling back to the
 * item's identity key): one summary per session, sorted newest-first, with a
 * date header before the first row of each day.
 *
 * - Sort: newest session first by the earliest segment's `startedAtMs`, ties
 *   broken by recording id.
 * - Date header: first row of a different day (day computed in the capture
 *   timezone, or the device zone when none is known).
 * - Range: earliest `startedAtMs` → the last segment's `segment_finalized_at`.
 * - Meta: total duration + segment count.
 */
class WRecordingsViewModel(
    private val source: WLocalRecordingSource,
    private val deleter: WLocalRecordingDeleter,
    private val copy: WRecordingsCopyResolver,
    val toastController: WToastController = WToastController(),
) {
    private val _rows = MutableStateFlow<List<WRecordingRow>>(emptyList())
    val rows: StateFlow<List<WRecordingRow>> = _rows.asStateFlow()

    /**
     * Per-session segment items, keyed by recording id, cached from the latest
     * [refresh].
     */
    private var groupedItems: Map<String, List<LocalRecordingItem>> = emptyMap()

    /** Re-scans local recordings and rebuilds [rows]. */
    suspend fun refresh() {
        val items = withContext(Dispatchers.IO) { source.scan() }
        val grouped = items
            .groupBy { groupKeyOf(it) }
        // Row ids are these group keys, so delete and segmentsOf look up the same sessions the
        // rows show.
        groupedItems = grouped

        val summaries = grouped
            .map { (groupKey, groupItems) -> buildSummary(groupKey, groupItems) }
            .sortedWith(
                compareByDescending<SummaryHolder> { it.sortKey }
                    .thenBy { it.row.recordingId },
            )

        // Second pass: header on the first row of each day (in list order,
        // which is newest-first and therefore day-contiguous).
        var previousDayKey: Int? = null
        // Relies on map visiting rows in order, because previousDayKey carries over from one row
        // to the next.
        val withHeaders = summaries.map { holder ->
            val showHeader = previousDayKey == null || previousDayKey != holder.dayKey
            previousDayKey = holder.dayKey
            holder.row.copy(showDateHeader = showHeader)
        }
        _rows.value = withHeaders
    }

    /** The session's segment items (empty if the id is unknown or files gone). */
    fun segmentsOf(recordingId: String): List<LocalRecordingItem> =
        groupedItems[recordingId].orEmpty()

    val copyResolver: WRecordingsCopyResolver
        get() = copy

    /** Locates the local file for [identityKey] through the recording source. */
    fun locate(identityKey: String): File? = source.locate(identityKey)

    /** Deletes one session's files, then surfaces the verdict toast + re-lists. */
    suspend fun delete(recordingId: String) {
        // An id absent from the cache returns without deleting or refreshing.
        val segmentItems = groupedItems[recordingId] ?: return
        performDelete(segmentItems, isClearAll = false)
    }

    /**
     * Deletes every listed session's files. A no-op on an already empty list.
     */
    suspend fun clearAll() {
        // Uses the cache from the last refresh, not a fresh scan, so files added since then are
        // left alone.
        val allItems = groupedItems.values.flatten()
        if (allItems.isEmpty()) return
        performDelete(allItems, isClearAll = true)
    }

    private suspend fun performDelete(items: List<LocalRecordingItem>, isClearAll: Boolean) {
        val paths = pathsFor(items)
        // Empty when locate returned null for every item, so the deleter is never called with an
        // empty list.
        if (paths.isEmpty()) {
            // Every segment already vanished on disk between scan and delete —
            // nothing to do but reconcile the visible list with reality.
            refresh()
            return
        }
        val outcomes = withContext(Dispatchers.IO) { deleter.deleteFiles(paths) }

        // The clear-all success toast fires only for a full clear
        // ([WDeleteClassification.Success]); a single-session delete shows no
        // toast on success.
        when (val classification = classify(outcomes)) {
            WDeleteClassification.Success -> {
                if (isClearAll) {
                    toastController.show(copy.clearAllSucceededToast())
                }
            }
            WDeleteClassification.SkippedActive -> {
                toastController.show(copy.deleteSkippedActiveToast())
            }
            WDeleteClassification.PartialFailed -> {
                toastController.show(copy.deletePartialFailedToast())
            }
            WDeleteClassification.Nothing -> {}
        }
        // Re-lists whatever the verdict, so rows whose files were deleted or skipped match the
        // disk.
        refresh()
    }

    /**
     * A `Failed`/`IoUncertain` outcome surfaces as partial failure **even when
     * other paths deleted**; otherwise any `SkippedActive` outcome yields the
     * skipped verdict.
     */
    private fun classify(
        outcomes: List<Pair<String, DeleteOutcome>>,
    ): WDeleteClassification {
        // An empty outcome list produces no toast, though the list is still refreshed afterwards.
        if (outcomes.isEmpty()) return WDeleteClassification.Nothing
        // Failure outranks a skipped-active outcome, so a mix of both is reported as partial
        // failure.
        if (outcomes.any {
                it.second == DeleteOutcome.Failed || it.second == DeleteOutcome.IoUncertain
            }
        ) {
            return WDeleteClassification.PartialFailed
        }
        if (outcomes.any { it.second == DeleteOutcome.SkippedActive }) {
            return WDeleteClassification.SkippedActive
        }
        return WDeleteClassification.Success
    }

    /**
     * Each located item contributes two paths. An item whose file cannot be located contributes
     * none.
     */
    private fun pathsFor(items: List<LocalRecordingItem>): List<String> =
        items.flatMap { item ->
            val file = source.locate(item.identityKey) ?: return@flatMap emptyList()
            // Audio first, paired sidecar after.
            listOf(
                file.absolutePath,
                File(file.parentFile, RecordingFilename.sidecarFor(file.name)).absolutePath,
            )
        }

    private fun buildSummary(
        groupKey: String,
        groupItems: List<LocalRecordingItem>,
    ): SummaryHolder {
        // Items with no start time sort first, so the last element is the latest-started segment,
        // and the finalized stamp is read from it.
        val ordered = groupItems.sortedBy { it.startedAtMs ?: Long.MIN_VALUE }

        // With no start time on any segment the session falls back to epoch zero, so it sorts
        // after every dated session and its day key comes from that instant.
        val startedAtMs = groupItems.mapNotNull { it.startedAtMs }.minOrNull() ?: 0L

        // First segment carrying a parsable capture timezone; the device zone otherwise.
        val captureZone = ordered.firstNotNullOfOrNull { item ->
            item.captureTimezone?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        } ?: ZoneId.systemDefault()

        // A missing, non-string or unparsable stamp leaves the end unknown, which also leaves the
        // duration null.
        val finishedAtMs = (ordered.lastOrNull()?.sidecar?.get("segment_finalized_at") as? String)
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

        // Day key = year*10000 + month*100 + day in the capture timezone.
        val day = Instant.ofEpochMilli(startedAtMs)
            .atZone(captureZone).toLocalDate()
            .let { it.year * 10000 + it.monthValue * 100 + it.dayOfMonth }
        // Null when the end is unknown; the copy resolver receives null rather than a guessed
        // duration.
        val totalDurationMs = finishedAtMs?.let { it - startedAtMs }
        val totalBytes = groupItems.sumOf { it.fileSizeBytes }

        val dateHeader = copy.dateHeader(day)
        val rangeLabel = copy.rangeLabel(startedAtMs, finishedAtMs, captureZone)
        val metaLabel = copy.metaLabel(totalDurationMs, groupItems.size)

        // The header flag is a placeholder; refresh overwrites it once the rows are in list order.
        return SummaryHolder(
            row = WRecordingRow(
                recordingId = groupKey,
                showDateHeader = true,
                dateLabel = dateHeader,
                rangeLabel = rangeLabel,
                metaLabel = metaLabel,
                segmentCount = groupItems.size,
                totalBytes = totalBytes,
            ),
            sortKey = startedAtMs,
            dayKey = day,
        )
    }

    /**
     * A blank or whitespace-only session id falls back to the identity key, which makes that item
     * its own session.
     */
    private fun groupKeyOf(item: LocalRecordingItem): String =
        (item.sidecar?.get("live_session_id") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: item.identityKey

    /**
     * Sort and day keys are kept beside the row because the row does not expose them.
     */
    data class SummaryHolder(val row: WRecordingRow, val sortKey: Long, val dayKey: Int)
}
