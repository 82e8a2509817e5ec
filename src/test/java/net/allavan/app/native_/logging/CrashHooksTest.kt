/*
 * Installs CrashHooks as the default uncaught handler and lets a thread throw. It then checks that
 * the crash flag was set and reads back through didCrashLastRun. The previous handler must receive
 * the same throwable, and an ERROR "native.crash" event must record the thread, type and message.
 */
package net.allavan.app.native_.logging

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CrashHooksTest {
    @Test
    fun anUncaughtExceptionMarksTheCrashLogsItAndReachesThePreviousHandler() {
        val logged = CopyOnWriteArrayList<LogEvent>()
        // inlineForTest makes the dispatcher write events as they happen, so the crash event is
        // already in logged when the asserts run.
        LogDispatcher.install(LogDispatcher(listOf(object : LogSink { override fun write(event: LogEvent) { logged += event } }), inlineForTest = true))
        var previousGot: Throwable? = null
        var crashMark = false
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val hooks = CrashHooks(previous = { _, e -> previousGot = e }, setFlag = { crashMark = true }, readFlag = { crashMark })
        Thread.setDefaultUncaughtExceptionHandler(hooks)
        val boom = IllegalStateException("boom")
        try {
            // The uncaught handler runs on the crashing thread before it ends, so join returns
            // only after the hooks have finished.
            Thread({ throw boom }, "crasher").apply { start(); join() }
        } finally {
            // Restored in finally, so later tests in the same JVM keep the original handler.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }

        assertTrue(hooks.didCrashLastRun())
        assertSame(boom, previousGot)
        val event = logged.single { it.message == "native.crash" }
        assertEquals(LogLevel.ERROR to "crash", event.level to event.tag)
        assertEquals(mapOf("thread" to "crasher", "type" to "java.lang.IllegalStateException", "message" to "boom"), event.fields)
    }
}
