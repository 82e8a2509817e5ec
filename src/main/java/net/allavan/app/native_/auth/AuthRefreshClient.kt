/*
 * Posts a refresh token as JSON to the base URL's /auth/refresh endpoint on the IO dispatcher and
 * turns the reply into a RefreshResult or an AuthError.
 */
package net.allavan.app.native_.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class AuthRefreshClient(private val http: OkHttpClient) {
    private val jsonType = "application/json".toMediaType()

    suspend fun refresh(baseUrl: String, refreshToken: String): RefreshResult = withContext(Dispatchers.IO) {
        // Trimming trailing slashes makes a base URL ending in "/api/" and one ending in "/api"
        // both give "/api/auth/refresh".
        val url = baseUrl.trimEnd('/') + "/auth/refresh"
        val body = JSONObject().put("refresh_token", refreshToken).toString().toRequestBody(jsonType)
        val request = Request.Builder().url(url).post(body).build()
        val response = try {
            http.newCall(request).execute()
        } catch (e: Exception) {
            throw AuthError.RefreshTransient("network: ${e.message}")
        }
        response.use {
            // 401 and 403 become SessionExpired, which AuthManager treats as needing reauth, while
            // other non-2xx codes become RefreshTransient.
            if (response.code == 401 || response.code == 403) throw AuthError.SessionExpired
            if (!response.isSuccessful) throw AuthError.RefreshTransient("http ${response.code}")
            val json = JSONObject(response.body?.string() ?: "{}")
            RefreshResult(
                accessToken = json.getString("access_token"),
                refreshToken = json.getString("refresh_token"),
                expiresInSeconds = json.getLong("expires_in"),
            )
        }
    }
}
