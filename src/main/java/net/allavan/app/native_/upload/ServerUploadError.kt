package net.allavan.app.native_.upload

/** Error code and message that the server put in a failed upload's response body. */
data class ServerUploadError(
    val code: String?,
    val message: String?,
)
