/*
 * Immutable snapshot of queue size and per-state counts; the defaults describe an empty queue.
 */
package net.allavan.app.wear.upload

import net.allavan.app.native_.upload.UploadEntryState

data class WearUploadQueueSummary(
    val totalCount: Int = 0,
    val countsByState: Map<UploadEntryState, Int> = emptyMap(),
)
