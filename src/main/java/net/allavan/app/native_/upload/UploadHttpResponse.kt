package net.allavan.app.native_.upload

/**
 * [UploadHttpClient] 的响应信封：收到 HTTP 响应后构造。
 *
 * @property statusCode HTTP status。
 * @property body 响应体文本；可空。
 */
data class UploadHttpResponse(
    val statusCode: Int,
    val body: String?,
)
