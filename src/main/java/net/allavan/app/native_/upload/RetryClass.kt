package net.allavan.app.native_.upload

/** How [RetryPolicy.classify] rates a failed upload response. */
enum class RetryClass {
    Recoverable,
    Permanent,
}
