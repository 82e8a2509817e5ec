@file:JvmName("UploadExecutorKt")

package net.allavan.app.native_.upload

/**
 * 与认证相关的永久失败错误码集合。
 */
internal val AUTH_RELATED_FAILED_PERMANENT_CODES: Set<String> = setOf(
    "no_session",
    "missing_access_token",
    "session_expired",
    "auth_retry_limit",
)

private const val TAG = "UploadExecutor"
