/*
 * Redeems the code with one blocking OkHttp call moved onto Dispatchers.IO, then maps the JSON
 * reply into an AuthSession. The whole exchange sits inside a single try, so HTTP errors, missing
 * fields and I/O exceptions all end as a logged warning and a null result.
 */
package net.allavan.app.wear.pairing

import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.allavan.app.native_.auth.AuthSession
import net.allavan.app.native_.logging.AppLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Redeems the pairing code the phone handed over for a device session:
 * `POST {dpUnitUrl}/auth/device/redeem` with `{"code","installation_id","fcm_token","tenant_id"}`,
 * answered by `{"access_token","refresh_token","expires_in","tenant_id","dp_unit_id","connection_type"}`.
 * The session's base URL is [dpUnitUrl]. Any failure, or a session for another tenant, gives null.
 */
class DeviceSessionClient(private val http: OkHttpClient) {
    private val log = AppLog.tag("wear.pairing")
    private val jsonType = "application/json".toMediaType()

    suspend fun redeem(
        dpUnitUrl: String,
        code: String,
        fcmToken: String?,
        installationId: String,
        expectedTenantId: String,
    ): AuthSession? = withContext(Dispatchers.IO) {
        try {
            // A null FCM token is sent as JSON null, so the key is always present in the body.
            val body = JSONObject()
                .put("code", code)
                .put("installation_id", installationId)
                .put("fcm_token", fcmToken ?: JSONObject.NULL)
                .put("tenant_id", expectedTenantId)
                .toString().toRequestBody(jsonType)
            // Trailing slashes are trimmed so a base URL ending in '/' does not produce a double
            // slash before the path.
            val request = Request.Builder().url(dpUnitUrl.trimEnd('/') + "/auth/device/redeem").post(body).build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    log.warn("wear.pairing_redeem_http_failed", mapOf("status" to response.code))
                    return@withContext null
                }
                // A missing body parses as an empty object, so the getString call below throws
                // JSONException and the catch returns null.
                val json = JSONObject(response.body?.string() ?: "{}")
                val tenantId = json.getString("tenant_id")
                // The reply's tenant must match the one sent; a mismatch returns null even though
                // the HTTP call succeeded.
                if (tenantId != expectedTenantId) {
                    log.warn("wear.pairing_redeem_tenant_mismatch")
                    return@withContext null
                }
                // expiresAt is counted from the local clock when the reply arrives: expires_in
                // 3600 gives now plus one hour. Any field absent from the reply throws and ends in
                // the catch.
                AuthSession(
                    accessToken = json.getString("access_token"),
                    refreshToken = json.getString("refresh_token"),
                    expiresAt = Instant.now().plusSeconds(json.getLong("expires_in")),
                    baseUrl = dpUnitUrl,
                    slotConnectionType = json.getString("connection_type"),
                    slotDpUnitId = json.getString("dp_unit_id"),
                    slotTenantId = tenantId,
                )
            }
        } catch (e: Exception) {
            // Logs the message, or the exception's class name when the message is null.
            log.warn("wear.pairing_redeem_error", mapOf("error" to (e.message ?: e::class.simpleName)))
            null
        }
    }
}
