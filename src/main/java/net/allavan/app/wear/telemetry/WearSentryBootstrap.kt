/*
 * Starts Sentry at most once per process from application meta-data. The first call reads the
 * meta-data, builds a config and runs a Starter; later calls only report whether that attempt
 * succeeded. The meta-data reader and the starter are both injectable. resetForTesting clears both
 * flags so that another attempt can run.
 */
package net.allavan.app.wear.telemetry

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import io.sentry.android.core.SentryAndroid
import java.util.concurrent.atomic.AtomicBoolean

object WearSentryBootstrap {

    private const val TAG = "WearSentry"

    private val attempted = AtomicBoolean(false)

    private val started = AtomicBoolean(false)

    fun interface Starter {
        fun start(context: Context, config: WearSentryConfig)
    }

    fun startIfConfigured(
        context: Context,
        readMetaData: (Context) -> Bundle? = { it.readApplicationMetaData() },
        starter: Starter = DefaultStarter,
    ): Boolean {
        // compareAndSet lets exactly one caller proceed. The others return the stored result,
        // which is still false while the first attempt is running.
        if (!attempted.compareAndSet(false, true)) return started.get()
        val config = runCatching {
            WearSentryConfig.fromMetaData(readMetaData(context))
        }.onFailure {
            Log.w(TAG, "读取 Sentry meta-data 失败，跳过上报", it)
        }.getOrNull() ?: return false
        val ok = runCatching {
            starter.start(context, config)
        }.onFailure {
            Log.w(TAG, "Sentry 初始化失败，跳过上报", it)
        }.isSuccess
        started.set(ok)
        return ok
    }

    fun isStarted(): Boolean = started.get()

    fun resetForTesting() {
        attempted.set(false)
        started.set(false)
    }

    private fun Context.readApplicationMetaData(): Bundle? =
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData

    private object DefaultStarter : Starter {
        override fun start(context: Context, config: WearSentryConfig) {
            SentryAndroid.init(context) { options ->
                options.dsn = config.dsn
                config.environment?.let { options.environment = it }
                config.release?.let { options.release = it }
                config.dist?.let { options.dist = it }
                // Turns off PII, stack traces on messages, screenshots and view hierarchies. Keeps
                // ANR detection and session tracking on, and tags every event with device_form set
                // to wear.
                options.isSendDefaultPii = false
                options.maxBreadcrumbs = 100
                options.isAnrEnabled = true
                options.isEnableAutoSessionTracking = true
                options.isAttachStacktrace = false
                options.isAttachScreenshot = false
                options.isAttachViewHierarchy = false
                options.setTag("device_form", "wear")
            }
        }
    }
}
