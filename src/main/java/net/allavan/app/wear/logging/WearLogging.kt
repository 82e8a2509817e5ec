package net.allavan.app.wear.logging

import android.content.Context
import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.logging.FileSink
import net.allavan.app.native_.logging.LogDispatcher
import net.allavan.app.native_.logging.LogSink
import net.allavan.app.native_.logging.LogcatSink
import net.allavan.app.wear.telemetry.SentryLogSink
import net.allavan.app.wear.telemetry.WearSentryBootstrap
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

// Wear-side logging install.
//
// Sinks: FileSink (always) + LogcatSink (always) + the wear-side
// SentryLogSink (only when WearSentryBootstrap has already started):
//   filesystem → logcat → sentry.

object WearLogging {
    private val installed = AtomicBoolean(false)

    // Idempotent; returns the log directory. Re-calls are no-ops
    // returning the same directory.
    fun install(context: Context): File {
        val dir = logDir(context)
        // Only the first call installs. Later calls, even with another context, just return that
        // context's logDir and never rebuild the sinks.
        if (!installed.compareAndSet(false, true)) return dir
        val sinks: List<LogSink> = buildSinks(
            dir = dir,
            sentryStarted = WearSentryBootstrap.isStarted(),
        )
        LogDispatcher.install(LogDispatcher(sinks))
        AppLog.tag("wear.logging").info(
            "wear.logging_installed",
            mapOf("dir" to dir.absolutePath),
        )
        return dir
    }

    // filesDir, not cacheDir, so the logs are not lost to cache eviction.
    fun logDir(context: Context): File = File(context.filesDir, "logs")

    // filesystem → logcat → sentry ordering.
    internal fun buildSinks(
        dir: File,
        sentryStarted: Boolean,
    ): List<LogSink> = buildList {
        add(FileSink(dir = dir))
        add(LogcatSink())
        if (sentryStarted) {
            add(SentryLogSink())
        }
    }
}
