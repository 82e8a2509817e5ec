package net.allavan.app.native_.logging

/** Uncaught exception handler that sets a crash flag and logs the crash
 *  before delegating to the previous handler. */
class CrashHooks(
    private val previous: Thread.UncaughtExceptionHandler?,
    private val setFlag: () -> Unit,
    private val readFlag: () -> Boolean,
) : Thread.UncaughtExceptionHandler {
    private val log = AppLog.tag("crash")
    fun didCrashLastRun(): Boolean = readFlag()

    override fun uncaughtException(t: Thread, e: Throwable) {
        // runCatching keeps a failure in setting the flag or logging from skipping the hand-off to
        // the previous handler.
        runCatching {
            setFlag()
            log.error("native.crash", mapOf(
                "thread" to t.name,
                "type" to e::class.java.name,
                "message" to (e.message ?: ""),
            ))
        }
        // With no previous handler, the chain ends here.
        previous?.uncaughtException(t, e)
    }
}
