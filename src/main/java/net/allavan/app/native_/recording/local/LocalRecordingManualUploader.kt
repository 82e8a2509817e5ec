/*
 * Uploads one local recording segment on demand. upload first claims the identity key in a
 * process-wide in-flight set, then runs performUpload on the IO dispatcher. performUpload checks,
 * in order, the scanner lookup, status, entry metadata, identity match, the file, the base URL and
 * the access token. It then builds capture metadata and a multipart body and posts them. The first
 * failing check returns a Failed result carrying a reason code, and only a 2xx response yields
 * Uploaded.
 */
package net.allavan.app.native_.recording.local

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.upload.CaptureMetadataFactory
import net.allavan.app.native_.upload.MultipartFormDataBuilder
import net.allavan.app.native_.upload.MultipartUploadFields
import net.allavan.app.native_.upload.UploadAuthProvider
import net.allavan.app.native_.upload.UploadHttpClient
import net.allavan.app.native_.upload.UploadIdentityGuard

/**
 * One logger tag shared by every uploader instance in the file.
 */
private val uploadLog = AppLog.tag("recording.local_recordings")

/**
 * 当天本地片段手动上传器。
 *
 * 以 Bearer + multipart 调用
 * `POST {baseURL}/tenants/{tenant_id}/vaults/{vault_id}/recordings/upload`。
 *
 * 上传前用条目自身的 [LocalRecordingItem.tenantId] / [LocalRecordingItem.vaultId]
 * 与发送时刻的当前身份比对，不一致则不发送；条目缺少 tenant、vault 或开始时间时同样不发送。
 *
 * 所有失败都以 [LocalRecordingActionResult.Failed] 返回。
 */
class LocalRecordingManualUploader(
    private val scanner: LocalRecordingScanner,
    private val httpClient: UploadHttpClient,
    private val authProvider: UploadAuthProvider,
    private val baseUrlProvider: () -> String?,
    private val appVersion: String,
    /**
     * 返回发送时刻的当前 `(tenantId, vaultId)`；为 `null` 时以空的当前身份参与比对。
     */
    private val currentIdentityProvider: (() -> Pair<String?, String?>)? = null,
    /** multipart 中的上传来源，默认 `app_default`。 */
    private val uploadSource: String = "app_default",
) {
    /**
     * 按身份键手动上传一个本地片段；同一身份键已在上传中时直接拒绝。
     *
     * @param identityKey `LocalRecordingItem.identityKey`。
     * @return 上传结果。
     */
    suspend fun upload(identityKey: String): LocalRecordingActionResult {
        // 同一身份键已在上传中时直接拒绝重复提交。
        if (!inFlightIdentityKeys.add(identityKey)) {
            return LocalRecordingActionResult.Failed(
                reason = "upload_in_progress",
                displayMessage = "该片段正在上传中，请勿重复提交",
            )
        }
        try {
            // Scanning, file reads and the HTTP post run on the IO dispatcher rather than the
            // caller's context, while the in-flight claim above stays on the caller's side.
            return withContext(Dispatchers.IO) { performUpload(identityKey) }
        } finally {
            // Runs even when performUpload throws or the coroutine is cancelled, so a failed
            // attempt never leaves the key permanently blocked.
            inFlightIdentityKeys.remove(identityKey)
        }
    }

    private suspend fun performUpload(identityKey: String): LocalRecordingActionResult {
        val lookup = scanner.findByIdentityKey(identityKey)
            ?: return LocalRecordingActionResult.Failed(
                reason = "local_recording_missing",
                displayMessage = "本地片段不存在",
            )
        // The first value is the on-disk file, checked for existence and sent as the multipart
        // file, and the second is the scanned entry.
        val (source, item) = lookup

        // 已在上传中的条目直接拒绝。
        if (item.status == "uploading") {
            return LocalRecordingActionResult.Failed(
                reason = "uploading_in_progress",
                displayMessage = "片段已在上传中",
            )
        }

        // 已上传成功的条目禁止再次上传。
        if (item.status == "uploaded") {
            return LocalRecordingActionResult.Failed(
                reason = "already_uploaded",
                displayMessage = "片段已上传，无需重复上传",
            )
        }

        // 条目必须带 tenant、vault 与开始时间，否则不上传。
        val entryTenantId = item.tenantId?.trim()?.takeIf { it.isNotEmpty() }
        // Blank or whitespace-only values count as missing, and the trimmed values are the ones
        // later placed in the URL path.
        val entryVaultId = item.vaultId?.trim()?.takeIf { it.isNotEmpty() }
        val startedAtMs = item.startedAtMs
        if (entryTenantId == null || entryVaultId == null || startedAtMs == null) {
            return LocalRecordingActionResult.Failed(
                reason = "metadata_missing",
                displayMessage = "片段缺少租户、vault 或开始时间元信息",
            )
        }

        // 发送时刻用当前身份与条目身份比对，不一致则拒绝上传。
        val current = currentIdentityProvider?.invoke()
        // With no identity provider configured, both current values passed here are null.
        if (!UploadIdentityGuard.matches(
                entryTenantId, entryVaultId, current?.first, current?.second,
            )
        ) {
            // 当前身份只记是否存在。
            uploadLog.info(
                "manual_upload_identity_mismatch_skipped",
                mapOf(
                    "identityKey" to identityKey,
                    "entryTenantId" to entryTenantId,
                    "entryVaultId" to entryVaultId,
                    "currentTenantPresent" to !current?.first.isNullOrBlank(),
                    "currentVaultPresent" to !current?.second.isNullOrBlank(),
                ),
            )
            return LocalRecordingActionResult.Failed(
                reason = "identity_mismatch",
                displayMessage = "条目身份与当前登录态不匹配，暂不发送",
            )
        }

        // 文件存在性校验。
        if (!source.exists() || source.length() <= 0) {
            // A file that exists but has zero length is rejected as missing too.
            return LocalRecordingActionResult.Failed(
                reason = "file_missing",
                displayMessage = "本地片段文件不存在",
            )
        }

        // 上传地址就绪性校验。
        val baseUrl = baseUrlProvider()?.trim()?.takeIf { it.isNotEmpty() }
            ?: return LocalRecordingActionResult.Failed(
                reason = "base_url_missing",
                displayMessage = "上传地址未就绪",
            )

        // A thrown error maps to missing_access_token with the error text, while a null token maps
        // to auth_missing.
        val accessToken = try {
            authProvider.validAccessToken()
        } catch (cause: Throwable) {
            return LocalRecordingActionResult.Failed(
                reason = "missing_access_token",
                displayMessage = "无法获取访问令牌：${cause.message ?: "未知错误"}",
            )
        } ?: return LocalRecordingActionResult.Failed(
            reason = "auth_missing",
            displayMessage = "登录凭证不可用",
        )

        // capture metadata：capture_mode 固定为 "manual"；split_reason / silence_ms_before_cut 取自 sidecar。
        val durationMs = item.durationMs?.toLong()
        val sidecar = item.sidecar
        // A split_reason that is not a String becomes null rather than failing the upload.
        val splitReason = sidecar?.get("split_reason") as? String
        // Any numeric type is accepted and truncated toward zero, so a stored 1500.9 is sent as
        // 1500.
        val silenceMs = (sidecar?.get("silence_ms_before_cut") as? Number)?.toLong()
        // Audio parameters are fixed at 16000 Hz, one channel and 48000 bitrate for every upload,
        // and the segment's duration is passed as elapsed time.
        val captureMetadataJson = CaptureMetadataFactory.build(
            captureMode = "manual",
            sampleRate = 16000,
            channels = 1,
            appVersion = appVersion,
            bitrate = 48000,
            elapsedMs = durationMs,
            splitReason = splitReason,
            silenceMsBeforeCut = silenceMs,
        )

        // ISO_INSTANT always renders UTC with a Z suffix, so startedAtMs 1500 becomes
        // 1970-01-01T00:00:01.500Z. The zone the segment was captured in travels separately as
        // captureTimezone.
        val isoTimestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(startedAtMs))
        val payload = MultipartFormDataBuilder.build(
            MultipartUploadFields(
                fileData = source,
                fileName = item.filename,
                recordedAt = isoTimestamp,
                format = "aac",
                source = uploadSource,
                captureTimezone = item.captureTimezone,
                captureMetadata = captureMetadataJson,
            ),
        )

        val url = buildUploadUrl(baseUrl, entryTenantId, entryVaultId)
        // Only Exception is caught here, and its message, when present, becomes the user-facing
        // text.
        val response = try {
            httpClient.post(
                url,
                headers = mapOf("Authorization" to "Bearer $accessToken"),
                body = payload,
            )
        } catch (cause: Exception) {
            return LocalRecordingActionResult.Failed(
                reason = "network_error",
                displayMessage = cause.message ?: "网络异常",
            )
        }

        // Any status outside 200 to 299 becomes a reason such as http_404. The message includes at
        // most the first 200 characters of the body, or nothing when the body is null.
        if (response.statusCode !in 200..299) {
            return LocalRecordingActionResult.Failed(
                reason = "http_${response.statusCode}",
                displayMessage = "请求失败 ${response.statusCode}：${response.body?.take(200).orEmpty()}",
            )
        }

        return LocalRecordingActionResult.Uploaded
    }

    private fun buildUploadUrl(baseUrl: String, tenantId: String, vaultId: String): String {
        // trimEnd strips every trailing slash, so "host/api//" with tenant t1 and vault v1 gives
        // "host/api/tenants/t1/vaults/v1/recordings/upload" without a doubled slash.
        val trimmed = baseUrl.trimEnd('/')
        return "$trimmed/tenants/$tenantId/vaults/$vaultId/recordings/upload"
    }

    // Because the set lives in the companion object, it is shared by all uploader instances. Two
    // uploaders therefore still cannot send the same key at once.
    companion object {
        // 正在上传中的身份键，防止同一片段并发重复上传。
        private val inFlightIdentityKeys: MutableSet<String> =
            Collections.synchronizedSet(mutableSetOf())
    }
}
