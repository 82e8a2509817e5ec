/*
 * Holds one locally stored recording with its upload-queue and retry state, and flattens it into a
 * string-keyed map. The data class is immutable, and toMap puts each property under a key spelled
 * like its name, so null fields show up as null entries rather than missing keys.
 */
package net.allavan.app.native_.recording.local

data class LocalRecordingItem(
    val identityKey: String,
    val filename: String,
    val startedAtMs: Long?,
    val durationMs: Int?,
    val fileSizeBytes: Long,
    val tenantId: String?,
    val vaultId: String?,
    val captureTimezone: String?,
    val status: String,
    val queueUploadId: String?,
    val retryCount: Int?,
    val nextRetryAtMs: Long?,
    val lastHttpStatus: Int?,
    val lastErrorCode: String?,
    val lastErrorMessage: String?,
    val sidecar: Map<String, Any?>?,
    val isUploaded: Boolean,
    val uploadFailureReason: String?,
) {
    /**
     * The keys are written out by hand, so an added or renamed property needs a matching entry
     * here. The sidecar map goes in as the same reference, not as a nested copy.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "identityKey" to identityKey,
        "filename" to filename,
        "startedAtMs" to startedAtMs,
        "durationMs" to durationMs,
        "fileSizeBytes" to fileSizeBytes,
        "tenantId" to tenantId,
        "vaultId" to vaultId,
        "captureTimezone" to captureTimezone,
        "status" to status,
        "queueUploadId" to queueUploadId,
        "retryCount" to retryCount,
        "nextRetryAtMs" to nextRetryAtMs,
        "lastHttpStatus" to lastHttpStatus,
        "lastErrorCode" to lastErrorCode,
        "lastErrorMessage" to lastErrorMessage,
        "sidecar" to sidecar,
        "isUploaded" to isUploaded,
        "uploadFailureReason" to uploadFailureReason,
    )
}
