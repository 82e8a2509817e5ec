/*
 * Builds timestamped events and passes each one to every sink. In tests this runs on the calling
 * thread; otherwise jobs queue on one background thread, so writes keep call order.
 */
package net.allavan.app.native_.logging

import java.util.concurrent.Executors

/** Process-wide dispatcher; one background executor per dispatcher. */
class LogDispatcher(
    private val sinks: List<LogSink>,
    private val inlineForTest: Boolean = false,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val executor = if (inlineForTest) null else Executors.newSingleThreadExecutor()

    fun log(level: LogLevel, tag: String, message: String, fields: Map<String, Any?>) {
        val event = LogEvent(clock(), level, tag, message, fields)
        // Each sink's failure is swallowed so the remaining sinks still get the event.
        val job = Runnable { sinks.forEach { runCatching { it.write(event) } } }
        if (inlineForTest) job.run() else executor!!.execute(job)
    }

    companion object {
        @Volatile private var instance: LogDispatcher? = null
        fun install(dispatcher: LogDispatcher) { instance = dispatcher }
        fun shared(): LogDispatcher? = instance
    }
}
