/*
 * Routes the two upload-queue commands to read-only lookups on UploadQueue and returns flat maps.
 * handle picks a branch by method name. listUploads reads queue.entries(), optionally narrows them
 * through statesForWireFilter, and converts each entry with toMap. getUploadDetails first requires
 * an uploadId, then looks it up with queue.byId. An unknown command throws NotImplementedError,
 * and a missing uploadId throws IllegalArgumentException.
 */
package net.allavan.app.native_.upload

import android.util.Log

import java.io.File

/**
 * 上传队列域 command 路由：`listUploads` 与 `getUploadDetails`。
 *
 * 入参与返回值均为 flat `Map<String, Any?>`。
 */
class UploadCommandHandlers(
    private val executor: UploadExecutor,
    private val queue: UploadQueue,
) {

    /**
     * 上传命令统一分发。未知命令名抛 [NotImplementedError]。
     */
    suspend fun handle(method: String, args: Map<String, Any?>?): Any? = when (method) {
        // Null args, a missing "state" key or a non-string value all become null, which means no
        // filtering.
        UploadCommandNames.LIST_UPLOADS ->
            handleListUploads(args?.get("state") as? String)
        // requireUploadId runs before the lookup, so a missing id throws instead of returning
        // null.
        UploadCommandNames.GET_UPLOAD_DETAILS ->
            handleGetUploadDetails(requireUploadId(args))
        else -> throw NotImplementedError(
            "UploadCommandHandlers: unknown command: $method",
        )
    }

    /**
     * `listUploads`：列出全部 entry，可选 `state` 过滤。
     *
     * 未知 state 走 warn 日志后 fallback 返回全部 entries。
     */
    private fun handleListUploads(stateFilter: String?): Map<String, Any> {
        val all = queue.entries()
        // For example, "retry_waiting" maps to {FailedRecoverable}, while "foo" maps to null,
        // which logs a warning and returns every entry.
        val target = if (stateFilter == null) {
            all
        } else {
            val matchedStates = statesForWireFilter(stateFilter)
            if (matchedStates == null) {
                Log.w("UploadCommandHandlers", "listUploads: 未知 state 过滤值 '$stateFilter'，返回全部")
                all
            } else {
                // The filter keeps the order that queue.entries() returns.
                all.filter { it.state in matchedStates }
            }
        }
        return mapOf("entries" to target.map { it.toMap() })
    }

    /**
     * wire 过滤值 → 匹配的 [UploadEntryState] 集合。
     *
     * 除 [UploadEntryState.wire] 外，还接受若干逻辑别名，映射到对应的 state 集合。
     *
     * 返回 null 表示完全未知 → handler 端 fallback 全量。
     */
    private fun statesForWireFilter(wire: String): Set<UploadEntryState>? = when (wire) {
        "pending" -> setOf(UploadEntryState.Pending)
        "uploading" -> setOf(UploadEntryState.Uploading)
        // 终态类过滤值统一映射到 Completed + FailedPermanent
        "completed", "retained_failed",
        "cleanup_pending", "server_rejected_retained", "failed_permanent",
        ->
            setOf(UploadEntryState.Completed, UploadEntryState.FailedPermanent)
        "failed_recoverable", "retry_waiting" ->
            setOf(UploadEntryState.FailedRecoverable)
        else -> null
    }

    /** `getUploadDetails`：单查 entry；不存在返回 null。 */
    private fun handleGetUploadDetails(uploadId: String): Map<String, Any?>? {
        // An unknown id returns null rather than throwing.
        return queue.byId(uploadId)?.toMap()
    }

    /**
     * 解析 [uploadId] 必填字段。缺失 / 类型错误抛 [IllegalArgumentException]。
     */
    private fun requireUploadId(args: Map<String, Any?>?): String {
        // A non-string value such as the number 42 fails the as? cast and throws the same error as
        // a missing key.
        return args?.get("uploadId") as? String
            ?: throw IllegalArgumentException("uploadId 参数缺失或类型错误")
    }
}

private const val TAG = "UploadCommandHandlers"

/**
 * [UploadQueueEntry] → flat Map。
 *
 * - `filename` 只取文件名，不含绝对路径；
 * - 可选字段（`clientUploadId` / `nextRetryAtMs` / `captureTimezone` / `lastError`）为 null 时省略；
 * - 文件存在时附带 `fileSizeBytes`；`metadataJSON` 为空白时省略。
 */
internal fun UploadQueueEntry.toMap(): Map<String, Any?> {
    // The File is used only for its name and its on-disk size, so the full path is never exposed.
    val file = File(filePath)
    return buildMap {
        put("uploadId", uploadId)
        put("filename", file.name)
        put("state", state.wire)
        put("createdAtMs", createdAt)
        put("retryCount", retryCount)
        put("source", source)
        put("authRetryCount", authRetryCount)
        put("recordingStartedAtMs", recordingStartedAt)
        // Null optional fields are left out entirely rather than stored as null, so callers must
        // check whether a key is present.
        clientUploadId?.let { put("clientUploadId", it) }
        nextRetryAt?.let { put("nextRetryAtMs", it) }
        captureTimezone?.let { put("captureTimezone", it) }
        // fileSizeBytes depends on the disk at call time, so the same entry can map differently
        // once its file is deleted.
        if (file.exists()) {
            put("fileSizeBytes", file.length())
        }
        lastError?.let { err ->
            put("lastError", mapOf("code" to err.code, "message" to err.message))
        }
        // An empty or whitespace-only metadataJson is left out.
        if (metadataJson.isNotBlank()) {
            put("metadataJSON", metadataJson)
        }
    }
}
