/*
 * Holds an upload error's code and message and converts it to and from JSON; fromJson throws
 * JSONException when either key is missing.
 */
package net.allavan.app.native_.upload

import org.json.JSONObject

/** 上传失败时记录的错误信息（错误码 + 文案）。 */
data class UploadError(
    val code: String,
    val message: String,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("code", code)
        put("message", message)
    }

    companion object {
        fun fromJson(obj: JSONObject): UploadError = UploadError(
            code = obj.getString("code"),
            message = obj.getString("message"),
        )
    }
}
