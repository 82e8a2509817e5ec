/*
 * Checks which screen the app opens at startup. A fresh install lands on the pairing screen with
 * Start, while a watch with a stored auth session and the SessionActive state opens the recorder
 * face. The second test seeds the same two stores that storePairedSession writes, using different
 * subject, vault and tenant ids.
 */
package net.allavan.app.wear.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.nio.file.Files
import java.time.Instant
import java.util.Base64
import io.sentry.Sentry
import io.sentry.android.core.SentryInitProvider
import net.allavan.app.native_.auth.AuthSession
import net.allavan.app.native_.link.session.WatchSessionState
import net.allavan.app.wear.pairing.SharedPrefsWatchSessionStore
import net.allavan.app.wear.session.WatchSessionMachineHolder
import net.allavan.stubs.Watch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
class WearStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val watch = Watch(compose, Files.createTempDirectory("watch").toFile())

    @Test
    fun aFreshInstallOpensThePairingScreen() {
        watch.boot(fresh = true)
        // Android starts the libraries' providers first: with no DSN, Sentry's leaves Sentry off.
        Robolectric.buildContentProvider(SentryInitProvider::class.java).create()
        assertFalse(Sentry.isEnabled())
        watch.launch()
        assertTrue(watch.top() is PairingActivity)
        watch.node("Start").assertIsDisplayed()
    }

    @Test
    fun aPairedWatchOpensTheRecorderFace() {
        watch.boot(fresh = true)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The claims JSON goes in as the middle dot-separated part of the token, as in
        // storePairedSession.
        val claims = Base64.getUrlEncoder().encodeToString("""{"sub":"u1","default_vault_id":"v1"}""".toByteArray())
        WatchSessionMachineHolder.authManager(context).store(
            AuthSession("h.$claims.s", "rt", Instant.now().plusSeconds(3600), "http://127.0.0.1:9", "direct", "dp1", "t1"),
        )
        // Written before launch, so both the session and its state are already stored when the
        // first screen is chosen.
        SharedPrefsWatchSessionStore(context).write(WatchSessionState.SessionActive)
        watch.launch()
        assertTrue(watch.top() is WearMainActivity)
        watch.node("Tap to record").assertIsDisplayed()
    }
}
