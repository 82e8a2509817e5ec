package net.allavan.app.wear.ui.nav

import android.net.Uri

/**
 * Wear navigation route table: single source of truth for the
 * front-page → seg-group → per-segment detail chain.
 *
 * - [MAIN]              — cold-start front page.
 * - [ALL]               — gallery destination.
 * - [SEG_GROUP_PATTERN] — one recording's child segments list.
 * - [DETAIL_PATTERN]    — one segment's detail page.
 */
object WearRoutes {

    /** Cold-start front page. */
    const val MAIN = "main"

    /** Gallery destination. */
    const val ALL = "all"

    /** Nav-arg keys. */
    const val ARG_RECORDING_ID = "recordingId"
    /**
     * These key names must match the braced placeholders in the patterns below. The builders pass
     * ids through Uri.encode, so an id containing '/' or spaces stays within one path segment.
     */
    const val ARG_SEGMENT_ID = "segmentId"

    /** Seg-group route: /seg-group/{recordingId} */
    const val SEG_GROUP_PATTERN = "seg-group/{recordingId}"

    /** Detail route: /detail/{recordingId}/{segmentId} */
    const val DETAIL_PATTERN = "detail/{recordingId}/{segmentId}"

    /** Encoded path for a seg-group route. */
    fun segGroup(recordingId: String): String =
        "seg-group/${Uri.encode(recordingId)}"

    /**
     * Encoded path for a per-segment detail route.
     */
    fun detail(recordingId: String, segmentId: String): String =
        "detail/${Uri.encode(recordingId)}/${Uri.encode(segmentId)}"
}
