/*
 * Forwards breadcrumbs and error messages to the static Sentry API, giving SentryGateway its
 * production implementation.
 */
package net.allavan.app.wear.telemetry

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.Date

object RealSentryGateway : SentryGateway {

    override fun addBreadcrumb(category: String, message: String, level: SentryLevel, timestampMs: Long) {
        // The breadcrumb carries the caller's epoch timestamp, not the time Sentry receives it.
        val crumb = Breadcrumb(Date(timestampMs)).apply {
            this.category = category
            this.message = message
            this.level = level
        }
        Sentry.addBreadcrumb(crumb)
    }

    override fun captureMessage(message: String, logTag: String, fingerprint: List<String>) {
        // Captures at error level. The scope callback adds the log tag and fingerprint to this
        // event, so events with the same fingerprint group together.
        Sentry.captureMessage(message, SentryLevel.ERROR) { scope ->
            scope.setTag("log_tag", logTag)
            scope.setFingerprint(fingerprint)
        }
    }
}
