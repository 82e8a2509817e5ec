package net.allavan.app.native_.upload

/**
 * 上传队列的鉴权依赖抽象：提供当前 access token 与 refresh 能力。
 */
interface UploadAuthProvider {

    /**
     * 当前可用的上行 access token。null 表示无 session。
     */
    suspend fun validAccessToken(): String?

    /**
     * 用 refreshToken 换新 access token，返回 [RefreshOutcome]。
     */
    suspend fun refresh(): RefreshOutcome
}
