@file:JvmName("UploadCommandHandlersKt")

package net.allavan.app.native_.upload

import java.io.File

private const val TAG = "UploadCommandHandlers"

/**
 * [UploadQueueEntry] → flat Map。
 *
 * - `filename` 只取文件名，不含绝对路径；
 * - 可选字段（`clientUploadId` / `nextRetryAtMs` / `captureTimezone` / `lastError`）为 null 时省略；
 * - 文件存在时附带 `fileSizeBytes`；`metadataJSON` 为空白时省略。
 */
internal fun UploadQueueEntry.toMap(): Map<String, Any?> {
    val file = File(filePath)
    return buildMap {
        put("uploadId", uploadId)
        // Only the last path segment is exposed; the directory never leaves this map.
        put("filename", file.name)
        put("state", state.wire)
        put("createdAtMs", createdAt)
        put("retryCount", retryCount)
        put("source", source)
        put("authRetryCount", authRetryCount)
        put("recordingStartedAtMs", recordingStartedAt)
        clientUploadId?.let { put("clientUploadId", it) }
        nextRetryAt?.let { put("nextRetryAtMs", it) }
        captureTimezone?.let { put("captureTimezone", it) }
        // This is checked on disk at every call, so the key disappears once the file is deleted.
        if (file.exists()) {
            put("fileSizeBytes", file.length())
        }
        // lastError is the one nested map in an otherwise flat result.
        lastError?.let { err ->
            put("lastError", mapOf("code" to err.code, "message" to err.message))
        }
        if (metadataJson.isNotBlank()) {
            put("metadataJSON", metadataJson)
        }
    }
}
