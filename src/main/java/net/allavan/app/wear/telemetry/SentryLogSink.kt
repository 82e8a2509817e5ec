/*
 * Turns info, warning and error log events into Sentry breadcrumbs. Error events are also
 * captured, at most once per tag and message pair within the throttle window, timed by an injected
 * clock.
 */
package net.allavan.app.wear.telemetry

import android.os.SystemClock
import io.sentry.SentryLevel
import net.allavan.app.native_.logging.LogEvent
import net.allavan.app.native_.logging.LogLevel
import net.allavan.app.native_.logging.LogSink

class SentryLogSink(
    private val gateway: SentryGateway = RealSentryGateway,
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val throttleMs: Long = DEFAULT_THROTTLE_MS,
) : LogSink {

    // Maps each tag and message pair to the clock reading of its last capture.
    private val lastCaptured = HashMap<Pair<String, String>, Long>()

    override fun write(event: LogEvent) {
        val sentryLevel = when (event.level) {
            LogLevel.INFO -> SentryLevel.INFO
            LogLevel.WARN -> SentryLevel.WARNING
            LogLevel.ERROR -> SentryLevel.ERROR
            else -> return
        }
        // Gateway exceptions are swallowed, so a telemetry failure does not reach the logging
        // caller.
        runCatching { gateway.addBreadcrumb(event.tag, event.message, sentryLevel, event.epochMs) }
        if (event.level != LogLevel.ERROR) return
        val key = event.tag to event.message
        val now = nowMs()
        val last = lastCaptured[key]
        // With the ten-minute default, an error captured at 0 ms is skipped until now reaches
        // 600000 ms.
        if (last != null && now - last < throttleMs) return
        lastCaptured[key] = now
        runCatching {
            gateway.captureMessage(event.message, event.tag, listOf(event.tag, event.message))
        }
    }

    companion object {
        const val DEFAULT_THROTTLE_MS = 10 * 60 * 1000L
    }
}
