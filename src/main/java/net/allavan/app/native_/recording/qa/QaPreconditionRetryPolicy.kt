/*
 * Holds how many times a precondition is polled and how long to wait between polls. The
 * cold-launch preset allows 50 retries 100 ms apart (5 s in all); disabled allows none.
 */
package net.allavan.app.native_.recording.qa

/** 前置条件重试策略:poll 次数与间隔。 */
data class QaPreconditionRetryPolicy(
    val maxRetries: Int,
    val delayMs: Long,
) {
    companion object {
        /** 冷启动用:最多 50 次,间隔 100ms(上限 5s)。 */
        val coldLaunchRuntimeConfig = QaPreconditionRetryPolicy(maxRetries = 50, delayMs = 100)

        /** 无重试。 */
        val disabled = QaPreconditionRetryPolicy(maxRetries = 0, delayMs = 0)
    }
}
