/*
 * Answers retention-ledger queries by scanning UploadQueue.entries() on every call and matching
 * entries by the bare file name of filePath. Two entries whose paths share a file name therefore
 * collide: stateOf sees only the first one, and the sets merge them.
 */
package net.allavan.app.native_.upload

import java.io.File

import net.allavan.app.native_.recording.retention.UploadLedgerQuery
import net.allavan.app.native_.recording.retention.UploadState

/**
 * 基于 [UploadQueue.entries] 的 [UploadLedgerQuery] 投影。
 *
 * - `stateOf(filename)`：按 `File(filePath).name` 精确匹配；找不到返回 null。
 * - `outstandingFilenames()` = `Pending | Uploading`。
 * - `retryFilenames()` = `FailedRecoverable`。
 */
class UploadLedgerQueryImpl(private val queue: UploadQueue) : UploadLedgerQuery {

    override fun stateOf(filename: String): UploadState? {
        // The first entry in queue order wins, and later entries with the same name are ignored.
        val entry = queue.entries().firstOrNull { File(it.filePath).name == filename }
            ?: return null
        return entry.state.toRetentionState()
    }

    override fun outstandingFilenames(): Set<String> = queue.entries()
        .filter { it.state == UploadEntryState.Pending || it.state == UploadEntryState.Uploading }
        .map { File(it.filePath).name }
        .toSet()

    override fun retryFilenames(): Set<String> = queue.entries()
        .filter { it.state == UploadEntryState.FailedRecoverable }
        .map { File(it.filePath).name }
        .toSet()
}

/**
 * [UploadEntryState] → [UploadState] 单向投影，两枚举 1:1 对应。
 */
fun UploadEntryState.toRetentionState(): UploadState = when (this) {
    // This when is an expression over the enum, so adding an UploadEntryState without a branch
    // here stops compilation.
    UploadEntryState.Pending -> UploadState.Pending
    UploadEntryState.Uploading -> UploadState.Uploading
    UploadEntryState.Completed -> UploadState.Completed
    UploadEntryState.FailedRecoverable -> UploadState.FailedRecoverable
    UploadEntryState.FailedPermanent -> UploadState.FailedPermanent
}
