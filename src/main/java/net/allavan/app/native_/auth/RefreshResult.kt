package net.allavan.app.native_.auth

/** Token pair and lifetime returned by a session refresh. */
data class RefreshResult(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long,
)
