package net.allavan.app.native_.upload

import android.util.Log

import java.io.File

import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.recording.retention.RetentionMode
import net.allavan.app.native_.recording.retention.SegmentRetentionScanner

import org.json.JSONException
import org.json.JSONObject

/**
 * 单次上传尝试：组装 multipart + POST + 写回上传状态。
 *
 * 不做指数退避 / 不做 backoff，下次调度由调用方决定。
 *
 * 执行顺序：
 * 1. validAccessToken()（提前取 token 确保可用性，异常→permanent:missing_access_token）
 * 2. multipartBuilder.build(entry)（构造文件流失败→permanent:multipart_build_error）
 * 3. httpClient.post(...)（传输层异常→recoverable:network_error）
 * 4. 逐 status 分类（200/201→completed；401→auth retry；其他→按 RetryPolicy 决策）
 *
 * auth retry 设计：
 * - 收到 401 → authRetryCount + 1，若 > 2 → permanent:auth_retry_limit
 * - 否则 authProvider.refresh() 刷新 token，成功后重新执行上传
 * - session_expired → fail_permanent:session_expired
 * - transient → fail_recoverable:auth_refresh_failed
 *
 * @param entry 本次要上传的队列条目
 * @param baseUrl Remote Gateway base URL（构造 endpoint 用）
 * @param authProvider Token 来源
 * @param httpClient Transport 抽象
 * @param multipartBuilder Body 构造
 * @param retryPolicy 状态码分类
 * @param retentionScanner 上传成功后触发 Incremental scan（[SegmentRetentionScanner]，JVM 侧；可选，null 时跳过）
 * @param executor 状态回写门面（[UploadExecutor] 接口）
 * @param clock 当前时间戳（毫秒），默认 [System.currentTimeMillis]。
 */
class UploadAttempt(
    private val entry: UploadQueueEntry,
    private val baseUrl: String,
    private val authProvider: UploadAuthProvider,
    private val httpClient: UploadHttpClient,
    private val multipartBuilder: MultipartBuilderFacade,
    private val retryPolicy: RetryPolicy,
    private val retentionScanner: SegmentRetentionScanner?,
    private val executor: UploadExecutor,
    private val clock: () -> Long = System::currentTimeMillis,
    /**
     * 跨身份边界 stale-entry 防御闸门。
     *
     * 返回**当前活动身份的 (tenantId, vaultId)**。若与 [entry] 持有的快照
     * 字段不一致 → 视为 stale entry，跳过发送（不消耗 auth retry、不调用 HTTP）。
     */
    private val currentIdentityProvider: (() -> Pair<String?, String?>?)? = null
) {

    suspend fun execute(): AttemptOutcome {
        // 跨身份边界防御——若 entry 的 (tenantId, vaultId) 与当前活动身份
        // 不一致 → stale entry → 跳过发送（避免误计 auth retry、误改状态）。
        val current = currentIdentityProvider?.invoke()
        // This check runs before markUploading, so a stale entry keeps its stored status. No
        // executor call is made on this path, and no token is fetched.
        if (!UploadIdentityGuard.matches(entry.tenantId, entry.vaultId, current?.first, current?.second)) {
            // identity mismatch 埋点（仅附字段，不影响行为契约）。
            AppLog.tag("upload").info(
                "upload_identity_mismatch_skipped_at_send",
                mapOf(
                    "uploadId" to entry.uploadId,
                    "entryTenantId" to entry.tenantId,
                    "entryVaultId" to entry.vaultId,
                    "currentTenantPresent" to !current?.first.isNullOrBlank(),
                    "currentVaultPresent" to !current?.second.isNullOrBlank()
                )
            )
            return AttemptOutcome.Permanent(
                errorCode = "identity_mismatch",
                message = "条目身份与当前登录态不匹配，暂不发送"
            )
        }
        // 标记为上传中
        executor.markUploading(entry.uploadId)
        // Status is marked once per execute(). The recursive auth retries below run without
        // marking it again.
        return executeWithAuthRetry(entry)
    }

    /**
     * 核心执行逻辑：validAccessToken → multipart → HTTP → 状态写回。
     *
     * auth retry 与此方法为递归关系：
     * - 第一次调用：authRetryCount=0
     * - 401 → refresh → 成功 → 以 authRetryCount+1 递归调用本方法
     * - authRetryCount > 2 → 终止重试
     */
    private suspend fun executeWithAuthRetry(
        currentEntry: UploadQueueEntry
    ): AttemptOutcome {
        // Step 1: 提前取 access token（确保 token 可用后再组装 body）
        val token = try {
            // Any throwable from the token source counts as a permanent failure. A null token
            // (below) gets its own code, no_session.
            authProvider.validAccessToken()
        } catch (e: Throwable) {
            Log.w("UploadAttempt", "validAccessToken 异常: ${e.message}")
            val code = "missing_access_token"
            val msg = "无法获取访问令牌：${e.message ?: "未知错误"}"
            executor.markFailedPermanent(currentEntry.uploadId, code, msg)
            return AttemptOutcome.Permanent(code, "无法获取访问令牌")
        }
        // A null token means no session. It is marked permanent, separately from a token source
        // that throws.
        if (token == null) {
            Log.w("UploadAttempt", "validAccessToken 返回 null，无会话，永久失败")
            val code = "no_session"
            val msg = "未登录，无法获取访问令牌"
            executor.markFailedPermanent(currentEntry.uploadId, code, msg)
            return AttemptOutcome.Permanent(code, "未登录")
        }
        // token 已确保非 null（smart cast）

        // Step 2: 组装 multipart body
        val body = try {
            // A body that cannot be built will not improve on retry, so it is marked permanent
            // rather than recoverable.
            multipartBuilder.build(currentEntry)
        } catch (e: Exception) {
            Log.e("UploadAttempt", "multipart 构造失败: ${e.message}")
            val code = "multipart_build_error"
            val msg = "multipart 构造失败：${e.message ?: ""}"
            executor.markFailedPermanent(currentEntry.uploadId, code, msg)
            return AttemptOutcome.Permanent(code, "multipart 构造失败")
        }

        // Step 3: 构造 endpoint URL 并发送 HTTP POST
        val url = buildUploadUrl(currentEntry)
        // Transport failures are the only recoverable outcome before a status code exists. Token
        // and body failures above are permanent.
        val httpResponse = try {
            httpClient.post(
                url = url,
                headers = mapOf("Authorization" to "Bearer $token"),
                body = body
            )
        } catch (e: Exception) {
            Log.w("UploadAttempt", "HTTP POST 传输层异常: ${e.message}")
            val code = "network_error"
            val msg = e.message ?: "网络异常"
            executor.markFailedRecoverable(currentEntry.uploadId, code, msg)
            return AttemptOutcome.Retryable(code, msg)
        }

        // Step 4: 逐 status 分类
        return handleResponse(currentEntry, httpResponse)
    }

    // ---- 响应处理 ----

    private suspend fun handleResponse(
        currentEntry: UploadQueueEntry,
        response: UploadHttpResponse
    ): AttemptOutcome {
        val status = response.statusCode
        return when {
            // 200 / 201 视为成功；recordingId / artifactId 解析失败不影响 completed 判定，
            // 缺失时仅记 warn，markCompleted 允许这两个参数为 null。
            status == 200 || status == 201 -> {
                // Missing ids still complete the upload, and markCompleted receives null for each
                // one absent.
                val parsed = parseSuccessIds(response.body)
                val recordingId = parsed.first
                val recordingArtifactId = parsed.second
                if (recordingId == null || recordingArtifactId == null) {
                    Log.w(
                        "UploadAttempt",
                        "2xx 响应体未解出完整 id（不影响成功判定）[status=$status, recordingId=$recordingId, artifactId=$recordingArtifactId, body=${response.body?.take(200)}]"
                    )
                }
                executor.markCompleted(currentEntry.uploadId, recordingId, recordingArtifactId)
                // The scan runs after markCompleted and swallows its own exceptions. A scan
                // problem therefore cannot change a completed upload into a failure.
                triggerRetentionScan(currentEntry)
                Log.i(
                    "UploadAttempt",
                    "upload_completed [uploadId=${currentEntry.uploadId}, recordingId=$recordingId, artifactId=$recordingArtifactId]"
                )
                AttemptOutcome.Succeeded
            }

            // 401 → auth retry 路径
            status == 401 -> {
                handleAuthExpired(currentEntry)
            }

            // 其他状态码 → 按 RetryPolicy 分类
            else -> {
                // Status codes outside 200, 201 and 401 go to the policy without a backend code.
                // The response body is only parsed on the permanent branch.
                val decision = retryPolicy.classify(httpStatus = status, backendCode = null)
                when (decision) {
                    RetryClass.Recoverable -> {
                        val code = "http_$status"
                        val msg = "服务器错误 $status"
                        executor.markFailedRecoverable(currentEntry.uploadId, code, msg)
                        Log.w("UploadAttempt", "upload_recoverable [uploadId=${currentEntry.uploadId}, status=$status]")
                        AttemptOutcome.Retryable(code, msg)
                    }
                    else -> {
                        // If the body yields no error, the code falls back to http_<status>. The
                        // message then carries at most the first 200 characters of the body.
                        val err = parseServerError(response.body)
                        val code = err?.code ?: "http_$status"
                        val msg = err?.message ?: "请求失败 ${status}：${response.body?.take(200) ?: ""}"
                        executor.markFailedPermanent(currentEntry.uploadId, code, msg)
                        Log.w("UploadAttempt", "upload_permanent [uploadId=${currentEntry.uploadId}, status=$status, code=$code]")
                        AttemptOutcome.Permanent(code, msg)
                    }
                }
            }
        }
    }

    /**
     * 处理 401 响应：刷新 token 并决定是否重试本次发送。
     *
     * auth retry 次数由 authRetryCount 管理：
     * - 第 1 次 401 触发 auth retry：authRetryCount 0→1，refresh，成功后重试
     * - 第 2 次 401 触发 auth retry：authRetryCount 1→2，refresh，成功后重试
     * - 第 3 次 401 触发 auth retry：authRetryCount 2→3 → > 2 → 失败
     */
    private suspend fun handleAuthExpired(
        currentEntry: UploadQueueEntry
    ): AttemptOutcome {
        // The incremented count lives only in the copied entry passed to the recursive call. None
        // of the executor calls here receive it.
        val newAuthRetryCount = currentEntry.authRetryCount + 1
        // 在内存中构建更新了 authRetryCount 的 entry 副本，供重试使用。
        val updatedEntry = currentEntry.copy(authRetryCount = newAuthRetryCount)

        // The count starts from the entry's stored authRetryCount. An entry starting at 0 gets
        // 401s counted as 1, 2, then 3. The third 401 ends the attempt, so there are at most three
        // POSTs.
        if (newAuthRetryCount > 2) {
            Log.w("UploadAttempt", "auth_retry_limit_exceeded [uploadId=${currentEntry.uploadId}, authRetryCount=$newAuthRetryCount]")
            val code = "auth_retry_limit"
            val msg = "Auth retry 上限（$newAuthRetryCount），请重新登录"
            executor.markFailedPermanent(currentEntry.uploadId, code, msg)
            return AttemptOutcome.Permanent(code, "Auth retry 上限，请重新登录")
        }

        Log.d("UploadAttempt", "auth_refresh_attempt [uploadId=${currentEntry.uploadId}, authRetryCount=$newAuthRetryCount]")

        return when (val refreshResult = authProvider.refresh()) {
            is RefreshOutcome.Success -> {
                // 刷新成功后重新走完整流程：重新取 token 并重新构造 multipart body。
                Log.d("UploadAttempt", "auth_refresh_success, retrying upload [uploadId=${currentEntry.uploadId}]")
                // Each pass builds a new body and reads the token again. A repeated 401 comes back
                // through handleResponse with the higher count.
                executeWithAuthRetry(updatedEntry)
            }
            is RefreshOutcome.SessionExpired -> {
                Log.w("UploadAttempt", "auth_session_expired [uploadId=${currentEntry.uploadId}]")
                val code = "session_expired"
                val msg = "Session 已过期，请重新登录"
                executor.markFailedPermanent(currentEntry.uploadId, code, msg)
                AttemptOutcome.Permanent(code, msg)
            }
            is RefreshOutcome.Transient -> {
                // A refresh that fails transiently is reported as recoverable. Only SessionExpired
                // and the retry limit are permanent on the 401 path.
                Log.w("UploadAttempt", "auth_refresh_transient [uploadId=${currentEntry.uploadId}]: ${refreshResult.cause.message}")
                val code = "auth_refresh_failed"
                val msg = "Token 刷新失败（临时错误）：${refreshResult.cause.message ?: ""}"
                executor.markFailedRecoverable(currentEntry.uploadId, code, msg)
                AttemptOutcome.Retryable(code, "Token 刷新失败")
            }
        }
    }

    // ---- 辅助方法 ----

    /**
     * 构造上传 URL。
     *
     * URL 模式：{baseUrl}/tenants/{tenantId}/vaults/{vaultId}/recordings/upload
     */
    private fun buildUploadUrl(entry: UploadQueueEntry): String {
        // All trailing slashes are stripped before the path is added. For example, "x/api//"
        // becomes "x/api/tenants/t1/vaults/v1/recordings/upload" for tenant t1 and vault v1.
        val base = baseUrl.trimEnd('/')
        return "$base/tenants/${entry.tenantId}/vaults/${entry.vaultId}/recordings/upload"
    }

    /**
     * 从成功响应体（JSON）解析 recordingId 和 recordingArtifactId。
     *
     * 字段名为 `recording_id` 和 `asset_id`（缺失时回退 `artifact_id`）。
     * 该结果只作为元数据写入状态，不改变 `completed` 判定。
     *
     * body 为空、空白或无法解析时返回 (null, null)；字段值为空字符串也归一化为 null。
     *
     * @return Pair(recordingId, recordingArtifactId)；任一字段缺失时对应位置为 null
     */
    private fun parseSuccessIds(body: String?): Pair<String?, String?> {
        if (body.isNullOrBlank()) return null to null
        return try {
            val json = JSONObject(body)
            // org.json's optString returns "" for a missing key, and takeIf turns that into null.
            // asset_id wins over artifact_id when both are non-empty.
            val recordingId = json.optString("recording_id").takeIf { it.isNotEmpty() }
            val assetId =
                json.optString("asset_id").takeIf { it.isNotEmpty() }
                    ?: json.optString("artifact_id").takeIf { it.isNotEmpty() }
            recordingId to assetId
        } catch (e: JSONException) {
            Log.w("UploadAttempt", "parseSuccessIds JSONException（不影响成功判定）: ${e.message}")
            null to null
        }
    }

    /**
     * 上传成功后触发增量 Retention scan。
     *
     * scan 失败不影响上传结果（non-fatal）。
     *
     * recordingId 从 filePath 提取（filePath 形如
     * `.../{recordingId}/segments/{name}`）。
     * 提取失败时跳过 scan（不崩溃）。
     */
    private fun triggerRetentionScan(entry: UploadQueueEntry) {
        // With no scanner, a completed upload triggers no retention work at all.
        if (retentionScanner == null) return
        val recordingId = extractRecordingId(entry.filePath)
        if (recordingId == null) {
            Log.d("UploadAttempt", "triggerRetentionScan: 无法从 filePath 提取 recordingId，跳过 scan")
            return
        }
        try {
            retentionScanner.scan(RetentionMode.Incremental(recordingId))
            Log.d("UploadAttempt", "retention_scan_triggered [recordingId=$recordingId]")
        } catch (e: Exception) {
            Log.w("UploadAttempt", "retention_scan_failed [recordingId=$recordingId]: ${e.message}")
        }
    }

    /**
     * 从文件路径提取 recordingId。
     *
     * 假设路径形如 `.../{recordingId}/segments/{name}`，
     * 取 segments 目录的上一级目录名（{recordingId}）。
     */
    private fun extractRecordingId(filePath: String): String? {
        // For example, ".../rec42/segments/a.m4a" gives "rec42". A file directly under "/" gives
        // null, because its parent's name is "" rather than "segments".
        val segmentsDir = File(filePath).parentFile ?: return null
        if (segmentsDir.name != "segments") return null
        // A "segments" directory at the filesystem root has an empty parent name. That case
        // returns null rather than "".
        return segmentsDir.parentFile?.name?.takeIf { it.isNotEmpty() }
    }
}

private const val TAG = "UploadAttempt"

/**
 * 解析服务端错误响应体：优先取 `detail` 对象里的 `error_code` / `message`，
 * `detail` 为字符串时作为 message；`error_code` 缺失时回落到顶层字段。
 * body 为空、非 JSON 或两者都缺失时返回 null。
 */
internal fun parseServerError(body: String?): ServerUploadError? {
    if (body.isNullOrBlank()) return null
    return try {
        val json = JSONObject(body)
        val detail = json.opt("detail")
        var code: String? = null
        var msg: String? = null
        when (detail) {
            is JSONObject -> {
                // optString yields "" for a missing key, so takeIf turns both absent and empty
                // values into null.
                code = detail.optString("error_code").takeIf { it.isNotEmpty() }
                msg = detail.optString("message").takeIf { it.isNotEmpty() }
            }
            is String -> msg = detail.takeIf { it.isNotEmpty() }
        }
        // Only the code falls back to the top level; a top-level message is never read.
        if (code == null) code = json.optString("error_code").takeIf { it.isNotEmpty() }
        if (code == null && msg == null) null
        else ServerUploadError(code = code, message = msg)
    } catch (_: JSONException) {
        null
    }
}
