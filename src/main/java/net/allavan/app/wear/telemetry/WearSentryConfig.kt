/*
 * Holds Sentry settings read from an application meta-data bundle. Only the DSN is required;
 * environment, release and dist are optional.
 */
package net.allavan.app.wear.telemetry

import android.os.Bundle

data class WearSentryConfig(
    val dsn: String,
    val environment: String?,
    val release: String?,
    val dist: String?,
) {
    companion object {
        const val KEY_DSN = "net.allavan.wear.sentry.dsn"
        const val KEY_ENVIRONMENT = "net.allavan.wear.sentry.environment"
        const val KEY_RELEASE = "net.allavan.wear.sentry.release"
        const val KEY_DIST = "net.allavan.wear.sentry.dist"

        fun fromMetaData(meta: Bundle?): WearSentryConfig? {
            if (meta == null) return null
            // Without a usable DSN there is no config, and the bootstrap skips starting Sentry.
            val dsn = meta.text(KEY_DSN) ?: return null
            return WearSentryConfig(
                dsn = dsn,
                environment = meta.text(KEY_ENVIRONMENT),
                release = meta.text(KEY_RELEASE),
                dist = meta.text(KEY_DIST),
            )
        }

        /**
         * Converts a value of any type with toString and trims it. A blank value such as "  "
         * becomes null.
         */
        private fun Bundle.text(key: String): String? =
            get(key)?.toString()?.trim()?.ifEmpty { null }
    }
}
