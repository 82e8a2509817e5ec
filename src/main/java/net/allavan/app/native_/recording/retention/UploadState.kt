/*
 * Per-segment upload states that RetentionDecision weighs together with age and free space.
 */
package net.allavan.app.native_.recording.retention

/**
 * 上传账本中的 segment 状态。
 */
enum class UploadState {
    Pending,
    Uploading,
    Completed,
    FailedRecoverable,
    FailedPermanent,
}
