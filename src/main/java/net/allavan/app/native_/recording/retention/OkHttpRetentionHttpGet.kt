/*
 * Runs a blocking OkHttp GET with the given headers and returns the status code and body text; use
 * closes the response once the body is read.
 */
package net.allavan.app.native_.recording.retention

import net.allavan.app.native_.upload.UploadHttpResponse

import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpRetentionHttpGet(private val client: OkHttpClient) : RetentionHttpGet {
    override suspend fun get(url: String, headers: Map<String, String>): UploadHttpResponse {
        val builder = Request.Builder().url(url).get()
        headers.forEach { (key, value) -> builder.addHeader(key, value) }
        client.newCall(builder.build()).execute().use { resp ->
            return UploadHttpResponse(statusCode = resp.code, body = resp.body?.string())
        }
    }
}
