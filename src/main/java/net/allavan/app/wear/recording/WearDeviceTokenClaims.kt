/*
 * Reads a string claim from the payload segment of a JWT-shaped token by base64url-decoding it and
 * parsing JSON. It returns null for any missing, malformed, non-string or blank value.
 */
package net.allavan.app.wear.recording

import java.nio.charset.StandardCharsets
import java.util.Base64

import org.json.JSONException
import org.json.JSONObject

/// 解析手表共享 deviceToken 中的只读声明；不验证 JWT 签名。
object WearDeviceTokenClaims {
    private const val CLAIM_DEFAULT_VAULT_ID = "default_vault_id"

    fun defaultVaultId(token: String?): String? = stringClaim(
        token = token,
        name = CLAIM_DEFAULT_VAULT_ID
    )

    private fun stringClaim(token: String?, name: String): String? {
        val segments = (token?.trim().orEmpty()).split(".")
        if (segments.size < 2) return null
        // JWT payload 是第二个 segment。
        val encodedPayload = segments[1]
        if (encodedPayload.isEmpty()) return null
        val json = decodeBase64Url(encodedPayload) ?: return null
        return try {
            // opt yields null for an absent name and as? drops numbers or objects, so only
            // non-blank strings survive.
            val value = JSONObject(json).opt(name) as? String
            value?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: JSONException) {
            null
        }
    }

    private fun decodeBase64Url(value: String): String? {
        // Restores stripped padding to a multiple of 4, so a 10-character segment gets two '='
        // characters.
        val padded = value.padEnd((value.length + 3) / 4 * 4, '=')
        return try {
            String(Base64.getUrlDecoder().decode(padded), StandardCharsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
