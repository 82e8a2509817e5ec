package net.allavan.app.wear

import android.app.Application
import net.allavan.app.wear.telemetry.WearSentryBootstrap

// App-level wear initialisation: starts Sentry (if configured) before
// anything else runs.

class WearApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before WearLogging.install, which reads isStarted only once, at install time.
        WearSentryBootstrap.startIfConfigured(this)
    }
}
