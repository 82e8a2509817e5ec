package net.allavan.app.native_.link.protocol

import org.json.JSONObject

/**
 * The structured plaintext bound into a **sealed** pairing code: the 8-digit [code], the
 * [dpUnitUrl] and the [tenantId]. Parsing is strict.
 */
data class SealedCodePayload(
    val code: String,
    val dpUnitUrl: String,
    val tenantId: String,
) {
    /** Compact UTF-8 JSON with the fields code, dp_unit_url, tenant_id. */
    fun encode(): ByteArray {
        // Encoding rejects any code that decode would refuse, so an encoded payload always decodes
        // back; an invalid code throws IllegalArgumentException.
        require(isValidCode(code)) { "pairing code must be exactly 8 decimal digits" }
        val json = JSONObject()
            .put(KEY_CODE, code)
            .put(KEY_DP_UNIT_URL, dpUnitUrl)
            .put(KEY_TENANT_ID, tenantId)
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        private const val KEY_CODE = "code"
        private const val KEY_DP_UNIT_URL = "dp_unit_url"
        private const val KEY_TENANT_ID = "tenant_id"

        /**
         * Strict decode of the decrypted payload. Returns `null` for every malformed shape
         * (non-JSON, missing or empty field, bad code).
         */
        fun decode(bytes: ByteArray): SealedCodePayload? {
            // Non-JSON or a non-object top level becomes null instead of an exception.
            val obj = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return null
            // A missing field reads as "", which the check below rejects.
            val code = obj.optString(KEY_CODE, "")
            val dpUnitUrl = obj.optString(KEY_DP_UNIT_URL, "")
            val tenantId = obj.optString(KEY_TENANT_ID, "")
            if (!isValidCode(code) || dpUnitUrl.isEmpty() || tenantId.isEmpty()) return null
            return SealedCodePayload(code, dpUnitUrl, tenantId)
        }

        /**
         * The explicit range admits only ASCII digits, not other Unicode decimal digits.
         */
        private fun isValidCode(code: String): Boolean =
            code.length == 8 && code.all { it in '0'..'9' }
    }

    /** Redact the code from any accidental interpolation. */
    override fun toString(): String = "SealedCodePayload(code=<redacted>, dpUnitUrl=$dpUnitUrl, tenantId=$tenantId)"
}
