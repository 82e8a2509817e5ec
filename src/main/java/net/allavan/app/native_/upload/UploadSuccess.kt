/*
 * Carries the recording and artifact ids of a successful upload and converts them to and from a
 * JSONObject with matching keys.
 */
package net.allavan.app.native_.upload

import org.json.JSONObject

data class UploadSuccess(val recordingId: String, val artifactId: String) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("recordingId", recordingId)
        json.put("artifactId", artifactId)
        return json
    }

    companion object {
        /**
         * getString throws JSONException if either key is missing.
         */
        fun fromJson(o: JSONObject): UploadSuccess {
            return UploadSuccess(
                recordingId = o.getString("recordingId"),
                artifactId = o.getString("artifactId"),
            )
        }
    }
}
