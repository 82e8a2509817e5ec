/*
 * Reasons carried by UpdateCheckResult.Failed when a check fails.
 */
package net.allavan.update.core

/** 失败原因。 */
enum class UpdateFailureReason {
    NETWORK, INSUFFICIENT_STORAGE, HASH_MISMATCH, SIGNATURE_MISMATCH,
    INSTALL_REJECTED, INSTALL_FAILED, MANIFEST_INVALID, PERMISSION_DENIED
}
