package net.allavan.app.native_.upload

import org.json.JSONException
import org.json.JSONObject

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
