package net.allavan.app.native_.auth

import java.nio.charset.StandardCharsets
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * Extract the JWT `sub` claim from an access token WITHOUT verifying the signature.
 */
object AccessTokenSubject {
    /**
     * Returns the `sub` claim from a JWT payload, or null if the token is
     * empty, malformed, or missing a non-empty `sub` claim.
     */
    fun userId(token: String?): String? {
        val parts = (token?.trim() ?: "")
            .ifEmpty { return null }
            .split(".")
        // Only a payload segment is required; "header.payload" with no signature still passes.
        if (parts.size < 2) return null
        val payloadB64 = parts[1]
        if (payloadB64.isEmpty()) return null
        val payloadJson = decodeBase64Url(payloadB64) ?: return null
        return try {
            val obj = JSONObject(payloadJson)
            // A non-string sub, such as a number, yields null instead of being converted.
            val raw = (if (!obj.has("sub") || obj.isNull("sub")) null else obj.get("sub")
                as? String) ?: return null
            raw.trim().ifEmpty { null }
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Decode a base64url-encoded string with padding repair. JWT payloads
     * usually omit the trailing `=` padding; restore it to a valid length
     * before decoding.
     */
    private fun decodeBase64Url(value: String): String? {
        // The outer % 4 avoids adding four '=' when already aligned: length 22 gets two, length 20
        // gets none.
        val padded = value.padEnd(value.length + (4 - value.length % 4) % 4, '=')
        return try {
            val bytes = Base64.getUrlDecoder().decode(padded)
            // Malformed UTF-8 is replaced, not rejected.
            String(bytes, StandardCharsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
