package net.allavan.app.native_.upload

/**
 * Classifies failed upload responses and spaces out retries of recoverable ones.
 *
 * Timeouts (408), throttling (429) and server errors (5xx) are recoverable; any other status is
 * permanent. The delay doubles per retry from [BASE_DELAY_MS] up to [MAX_DELAY_MS].
 */
class RetryPolicy {
    fun classify(httpStatus: Int, backendCode: String?): RetryClass =
        if (httpStatus == 408 || httpStatus == 429 || httpStatus in 500..599) RetryClass.Recoverable
        else RetryClass.Permanent

    /** Delay before the next attempt, given how many retries the entry already had. */
    fun backoffDelayMs(retryCount: Int): Long =
        (BASE_DELAY_MS shl retryCount.coerceIn(0, 16)).coerceAtMost(MAX_DELAY_MS)

    companion object {
        const val BASE_DELAY_MS = 30_000L
        const val MAX_DELAY_MS = 30 * 60_000L
    }
}
