/*
 * Sends an upload as one blocking OkHttp POST with the caller's headers and body, and reduces the
 * reply to its status code and body text.
 */
package net.allavan.app.native_.upload

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * OkHttp 기반 [UploadHttpClient] 구현.
 *
 * 전달된 헤더를 추가하고 전달된 `RequestBody` 그대로 POST한다.
 * 응답 코드와 본문 문자열을 [UploadHttpResponse]로 반환한다.
 */
class LiveUploadHttpClient(private val client: OkHttpClient) : UploadHttpClient {

    /**
     * Network failures surface as IOException to the caller, while non-2xx statuses return
     * normally as a response.
     */
    @Throws(IOException::class)
    override suspend fun post(
        url: String,
        headers: Map<String, String>,
        body: RequestBody,
    ): UploadHttpResponse {
        val request = Request.Builder()
            .url(url)
            .post(body)
            .apply {
                headers.forEach { (k, v) -> addHeader(k, v) }
            }
            .build()

        // execute() blocks the calling thread, and use closes the response once the body is read
        // into a string.
        return client.newCall(request).execute().use { response ->
            UploadHttpResponse(
                statusCode = response.code,
                body = response.body?.string(),
            )
        }
    }
}
