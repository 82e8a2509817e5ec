/*
 * Declares the two Sentry calls that SentryLogSink makes, so the sink can take any implementation
 * and uses RealSentryGateway by default.
 */
package net.allavan.app.wear.telemetry

import io.sentry.SentryLevel

interface SentryGateway {
    fun addBreadcrumb(category: String, message: String, level: SentryLevel, timestampMs: Long)

    fun captureMessage(message: String, logTag: String, fingerprint: List<String>)
}
