@file:JvmName("UploadLedgerQueryImplKt")

package net.allavan.app.native_.upload

import net.allavan.app.native_.recording.retention.UploadState

/**
 * [UploadEntryState] → [UploadState] 单向投影，两枚举 1:1 对应。
 */
fun UploadEntryState.toRetentionState(): UploadState = when (this) {
    // This when has no else branch, so adding an UploadEntryState constant fails compilation until
    // it is mapped here.
    UploadEntryState.Pending -> UploadState.Pending
    UploadEntryState.Uploading -> UploadState.Uploading
    UploadEntryState.Completed -> UploadState.Completed
    UploadEntryState.FailedRecoverable -> UploadState.FailedRecoverable
    UploadEntryState.FailedPermanent -> UploadState.FailedPermanent
}
