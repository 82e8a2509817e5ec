package net.allavan.app.native_.upload

import java.io.IOException

import okhttp3.RequestBody

/**
 * HTTP 传输层抽象。
 *
 * - 传输失败时抛 [IOException]；
 * - 收到 HTTP 响应时返回 [UploadHttpResponse]，无论状态码如何都由调用方归类。
 */
interface UploadHttpClient {

    /**
     * 执行一次 POST。
     *
     * @param url 完整 URL。
     * @param headers 自定义请求头。
     * @param body OkHttp 请求体。
     * @return HTTP 响应。
     * @throws IOException 传输失败。
     */
    @Throws(IOException::class)
    suspend fun post(
        url: String,
        headers: Map<String, String>,
        body: RequestBody,
    ): UploadHttpResponse
}
