package net.allavan.app.native_.recording.retention

import java.io.IOException
import net.allavan.app.native_.upload.UploadHttpResponse

/**
 * 留存策略的 HTTP GET 抽象，单测可传 lambda 替身。
 */
fun interface RetentionHttpGet {
    /**
     * Declared for Java callers: transport failures are thrown, not returned as a response.
     */
    @Throws(IOException::class)
    suspend fun get(url: String, headers: Map<String, String>): UploadHttpResponse
}
