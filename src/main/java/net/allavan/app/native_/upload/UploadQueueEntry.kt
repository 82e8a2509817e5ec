/*
 * Converts one upload queue entry to and from a JSONObject for the queue file. toJson always
 * writes the required fields and leaves out null optional ones. It stores state as its wire string
 * and the error and success parts as nested objects. fromJson reverses this and fills defaults for
 * a few fields that a record may lack. It throws on any other missing required field or on an
 * unknown state, and UploadQueue.load then discards the whole queue.
 */
package net.allavan.app.native_.upload

import org.json.JSONObject

/**
 * 持久化上传队列条目。
 *
 * 嵌套 [UploadError] 和 [UploadSuccess] 作为 JSONObject（非展平，非 String）。
 * 条目本身无版本字段；队列文件的 schemaVersion 属于 [UploadQueue]。
 *
 * 值为 null 的可空字段在 JSON 中省略。
 */
data class UploadQueueEntry(
    val uploadId: String,
    val clientUploadId: String?,
    /** 磁盘上文件的路径；创建后不可变。 */
    val filePath: String,
    /** 上传元数据 JSON 字符串。 */
    val metadataJson: String,
    val source: String,
    val tenantId: String,
    val vaultId: String,
    val state: UploadEntryState,
    val retryCount: Int,
    val authRetryCount: Int,
    val nextRetryAt: Long?,
    val createdAt: Long,
    val recordingStartedAt: Long,
    val lastError: UploadError?,
    val success: UploadSuccess?,
    val sidecarUploadedSynced: Boolean = true,
    val captureTimezone: String? = null,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("uploadId", uploadId)
        if (clientUploadId != null) json.put("clientUploadId", clientUploadId)
        json.put("filePath", filePath)
        json.put("metadataJson", metadataJson)
        json.put("source", source)
        json.put("tenantId", tenantId)
        json.put("vaultId", vaultId)
        // State is written as its wire string so that fromJson can map it back through
        // UploadEntryState.fromWire.
        json.put("state", state.wire)
        json.put("retryCount", retryCount)
        json.put("authRetryCount", authRetryCount)
        if (nextRetryAt != null) json.put("nextRetryAt", nextRetryAt)
        json.put("createdAt", createdAt)
        json.put("recordingStartedAt", recordingStartedAt)
        if (lastError != null) json.put("lastError", lastError.toJson())
        if (success != null) json.put("success", success.toJson())
        // This flag is always written, even at its default, so reading it back never relies on the
        // fallback.
        json.put("sidecarUploadedSynced", sidecarUploadedSynced)
        if (captureTimezone != null) json.put("captureTimezone", captureTimezone)
        return json
    }

    companion object {
        fun fromJson(json: JSONObject): UploadQueueEntry {
            // State is parsed before the constructor call so that an unknown value fails with a
            // message naming it.
            val stateWire = json.getString("state")
            val state = UploadEntryState.fromWire(stateWire)
                ?: throw IllegalArgumentException("Unknown UploadEntryState wire value: $stateWire")

            // Fields read with getString, getInt or getLong without a has check are required, and
            // a missing one throws. authRetryCount falls back to 0 only when its key is absent; an
            // explicit null still throws.
            return UploadQueueEntry(
                uploadId = json.getString("uploadId"),
                clientUploadId = if (json.has("clientUploadId") && !json.isNull("clientUploadId")) {
                    json.getString("clientUploadId")
                } else null,
                filePath = json.getString("filePath"),
                metadataJson = json.getString("metadataJson"),
                source = if (json.has("source") && !json.isNull("source")) {
                    // An absent or null source falls back to UploadSource.APP_DEFAULT.
                    json.getString("source")
                } else UploadSource.APP_DEFAULT,
                tenantId = json.getString("tenantId"),
                vaultId = json.getString("vaultId"),
                state = state,
                retryCount = json.getInt("retryCount"),
                authRetryCount = if (json.has("authRetryCount")) json.getInt("authRetryCount") else 0,
                nextRetryAt = if (json.has("nextRetryAt") && !json.isNull("nextRetryAt")) {
                    // A missing or null nextRetryAt stays null rather than becoming 0.
                    json.getLong("nextRetryAt")
                } else null,
                createdAt = json.getLong("createdAt"),
                recordingStartedAt = json.getLong("recordingStartedAt"),
                lastError = if (json.has("lastError") && !json.isNull("lastError")) {
                    UploadError.fromJson(json.getJSONObject("lastError"))
                } else null,
                success = if (json.has("success") && !json.isNull("success")) {
                    UploadSuccess.fromJson(json.getJSONObject("success"))
                } else null,
                sidecarUploadedSynced = if (json.has("sidecarUploadedSynced")) {
                    // A missing flag reads as true, matching the constructor default. A Completed
                    // entry without the flag can therefore be removed by pruneExpiredEntries once
                    // it is older than the TTL.
                    json.getBoolean("sidecarUploadedSynced")
                } else true,
                captureTimezone = if (json.has("captureTimezone") && !json.isNull("captureTimezone")) {
                    json.getString("captureTimezone")
                } else null,
            )
        }
    }
}
