/*
 * Drives the watch's pairing flow end to end against in-process stubs. A Backend keeps server
 * state under a temporary directory, a Phone talks to that backend, and a Watch drives the Compose
 * UI through scripted actions such as "tap:Start". Each test boots a fresh watch, launches it and
 * polls with passUntil until the screen reaches an expected state. It then checks what pairing
 * left behind in the auth manager, the session store, the link keystore, WorkManager and the
 * backend's state file. The backend is stopped after every test.
 */
package net.allavan.app.wear.ui

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.io.File
import java.nio.file.Files
import net.allavan.app.native_.link.session.WatchSessionState
import net.allavan.app.native_.link.store.KeystoreKLinkStore
import net.allavan.app.native_.recording.persistence.TransferMetadata
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.wear.pairing.SharedPrefsWatchSessionStore
import net.allavan.app.wear.recording.WearDeviceTokenClaims
import net.allavan.app.wear.session.WatchSessionMachineHolder
import net.allavan.stubs.Backend
import net.allavan.stubs.Phone
import net.allavan.stubs.Watch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Watch.SCREEN)
class PairingTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Each test instance gets its own temporary home, so server and watch files don't carry over
     * between tests; the backend keeps its state under home/server, which the first test reads
     * back directly.
     */
    private val home = Files.createTempDirectory("watch").toFile()
    private val backend = Backend(File(home, "server"))
    private val phone = Phone(backend)
    private val watch = Watch(compose, home, phone)
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs after every test whether it passed or failed, so a backend started for one test does
     * not outlive it.
     */
    @After fun stop() = backend.stop()

    /**
     * Every pairing attempt here begins with the same two steps: the Start tap, then allowing the
     * permission request.
     */
    private fun startPairing() {
        watch.perform("tap:Start")
        watch.perform("allow")
    }

    @Test
    fun firstPairingStoresTheSessionAndOpensTheFace() {
        watch.boot(fresh = true)
        watch.launch()
        startPairing()
        // Pairing only counts once the watch displays the same short authentication string the
        // phone holds, so both sides are checked to agree before the face is expected.
        watch.passUntil { phone.sas != null && watch.shows(phone.sas!!) }
        watch.passUntil { watch.top() is WearMainActivity && watch.shows("Tap to record") }

        assertTrue(watch.top() is WearMainActivity)
        watch.node("Tap to record").assertIsDisplayed()
        // extract returns the stored session; the !! fails the test outright if pairing stored
        // none.
        val session = WatchSessionMachineHolder.authManager(context).extract()!!
        assertEquals(backend.baseUrl, session.baseUrl)
        // The vault is read from the access token's claims, so this proves the backend issued its
        // token for vault-1.
        assertEquals("vault-1", WearDeviceTokenClaims.defaultVaultId(session.accessToken))
        val store = SharedPrefsWatchSessionStore(context)
        assertEquals(WatchSessionState.SessionActive, store.read())
        assertNotNull(KeystoreKLinkStore(context).read(store.readPeerId()!!))
        // A non-empty list for this unique work name shows that pairing scheduled the session
        // refresh tick.
        assertFalse(WorkManager.getInstance(context).getWorkInfosForUniqueWork("wear.session_tick.refresh").get().isEmpty())
        // The watch has no push-messaging token, so the server registers none.
        val device = JSONObject(File(home, "server/state.json").readText()).getJSONArray("devices").getJSONObject(0)
        assertTrue(device.isNull("fcm_token"))
    }

    @Test
    fun aRejectedSasARefusedCodeAndNoPhoneEndOnTheFailedScreenAndRetryStartsAgain() {
        watch.boot(fresh = true)
        watch.launch()
        // Three failures follow in turn (the phone declines the code, the backend refuses, the
        // phone is out of reach), and each must end on the failed screen while Retry starts a new
        // attempt.
        phone.confirmSas = false
        startPairing()
        watch.passUntil { watch.shows("Pairing failed") }

        phone.confirmSas = true
        backend.refusePairing = true
        watch.perform("tap:Retry")
        // Waiting for phone.outcome as well makes sure this round really reached the backend's
        // refusal, rather than passing on the failed screen left over from the first round.
        watch.passUntil { phone.outcome != null && watch.shows("Pairing failed") }

        phone.inReach = false
        watch.perform("tap:Retry")
        watch.node("Waiting for your phone…").assertIsDisplayed()
        // The phone is unreachable, so the watch waits until it gives up; the longer 75-second
        // limit leaves room for that wait.
        watch.passUntil(maxMs = 75_000) { watch.shows("Pairing failed") }
        // After all three failures the session machine is back at Unpaired.
        assertEquals(WatchSessionState.Unpaired, WatchSessionMachineHolder.get(context).state)
    }

    @Test
    fun reauthorizingIntoAnotherVaultDeletesTheOldVaultsRecordings() {
        watch.boot(fresh = true)
        watch.launch()
        startPairing()
        watch.passUntil { watch.top() is WearMainActivity && watch.shows("Tap to record") }
        // A fake recording tagged for vault-1 by its sidecar; the vault id in the sidecar is what
        // ties the segment to a vault.
        val segment = File(context.filesDir, "Recordings/rec-1/segments/1700000000000.aac").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(100))
        }
        TransferMetadataSidecar.write(
            File(segment.parentFile, "1700000000000.meta"),
            TransferMetadata(tenantId = backend.tenantId, vaultId = "vault-1", liveSessionId = "ls-1"),
        )

        fun reauthorize() {
            watch.perform("tap:Settings")
            watch.perform("tap:Re-authorize")
            watch.perform("tap:Confirm")
            // Forced pairing mode starts advertising at once; the permissions are granted already.
            assertTrue(watch.top() is PairingActivity)
            // Waits for the new pairing to finish and return to the face before the caller checks
            // the files.
            watch.passUntil { watch.top() is WearMainActivity && watch.shows("Tap to record") }
        }
        reauthorize()
        // Reauthorizing into the same vault keeps the segment.
        assertTrue(segment.exists())

        // The next pairing issues a token for vault-2, so the vault-1 segment is removed and the
        // face reports a count of 1.
        backend.vaultId = "vault-2"
        reauthorize()
        assertTrue(watch.top() is WearMainActivity)
        assertFalse(segment.exists())
        watch.node("1 deleted").assertIsDisplayed()
    }
}
