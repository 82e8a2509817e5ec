/*
 * Lazily builds one WatchSessionMachine and one AuthManager per process and caches them, so every
 * worker run reuses the same instances. get builds the machine on first use and takes its
 * AuthManager from authManager, which caches separately; both use double-checked locking on
 * @Volatile fields under the same monitor. Everything is built from the application context.
 */
package net.allavan.app.wear.session

import android.content.Context
import net.allavan.app.native_.auth.AuthRefreshClient
import net.allavan.app.native_.auth.KeystoreSecretStore
import net.allavan.app.native_.link.session.WatchSessionMachine
import net.allavan.app.native_.link.store.KeystoreKLinkStore
import net.allavan.app.wear.pairing.SharedPrefsWatchSessionStore
import net.allavan.app.wear.pairing.WearSessionRefresher
import net.allavan.app.wear.recording.WearRecordingLayer
import okhttp3.OkHttpClient

/**
 * Lazily constructs the [WatchSessionMachine] a [SessionTickWorker]
 * needs at runtime.
 */
internal object WatchSessionMachineHolder {
    @Volatile
    private var instance: WatchSessionMachine? = null

    @Volatile
    private var authManagerInstance: net.allavan.app.native_.auth.AuthManager? = null

    fun get(context: Context): WatchSessionMachine {
        instance?.let { return it }
        return synchronized(this) {
            // Re-check under the lock, or two threads that both missed the fast path would each
            // build a machine.
            instance ?: run {
                val app = context.applicationContext
                // authManager locks this same object; Java monitors are reentrant, so nesting it
                // here cannot deadlock.
                val authManager = authManager(app)
                val store = SharedPrefsWatchSessionStore(app)
                // peerIdProvider reads the store on every call rather than capturing the peer id
                // now.
                WatchSessionMachine(
                    refresher = WearSessionRefresher(authManager),
                    kLinkStore = KeystoreKLinkStore(app),
                    sessionStore = store,
                    peerIdProvider = { store.readPeerId().orEmpty() },
                    clock = { System.currentTimeMillis() },
                    onWipeRecordings = recordingWipe(app),
                ).also { instance = it }
            }
        }
    }

    /**
     * Build the wipe lambda the session machine invokes to erase the
     * locally buffered recordings.
     */
    internal fun recordingWipe(context: Context): suspend () -> Unit {
        // Taking applicationContext keeps the lambda from holding a shorter-lived context.
        val appContext = context.applicationContext
        return {
            // The wipe runs only when the machine invokes the lambda, never while building it.
            WearRecordingLayer.wipeAllLocalRecordings(appContext)
        }
    }

    /**
     * Process-wide `AuthManager` backed by a `KeystoreSecretStore`.
     * The double-checked-locking shape mirrors [instance] above.
     */
    fun authManager(context: Context): net.allavan.app.native_.auth.AuthManager {
        authManagerInstance?.let { return it }
        return synchronized(this) {
            authManagerInstance ?: run {
                val app = context.applicationContext
                val secretStore = KeystoreSecretStore(app)
                // Built once, since the resulting AuthManager is cached for the process.
                val refreshClient = AuthRefreshClient(
                    http = OkHttpClient(),
                )
                net.allavan.app.native_.auth.AuthManager(
                    store = secretStore,
                    refresh = refreshClient::refresh,
                ).also { authManagerInstance = it }
            }
        }
    }
}
