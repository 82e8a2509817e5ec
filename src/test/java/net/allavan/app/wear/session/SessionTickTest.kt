/*
 * Covers the watch's background session ticks and the local wipe. The first test pairs with a
 * short token lifetime, lets the refresh tick renew the token, and revokes the installation. The
 * next tick then stores Revoked and swaps the refresh work for the grace work. The revocation is
 * then dated back past a week, so the next launch wipes the recordings and the link entry. The
 * second test expects a wipe to keep a file modified after it began, together with that file's
 * queued upload.
 */
package net.allavan.app.wear.session

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.allavan.app.native_.link.session.WatchSessionState
import net.allavan.app.native_.link.store.KeystoreKLinkStore
import net.allavan.app.native_.upload.UploadEntryState
import net.allavan.app.native_.upload.UploadQueue
import net.allavan.app.native_.upload.UploadQueueEntry
import net.allavan.app.wear.pairing.InstallationId
import net.allavan.app.wear.pairing.SharedPrefsWatchSessionStore
import net.allavan.app.wear.recording.WearRecordingLayer
import net.allavan.app.wear.upload.queueEntries
import net.allavan.stubs.Backend
import net.allavan.stubs.Phone
import net.allavan.stubs.Watch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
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
class SessionTickTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val home = Files.createTempDirectory("watch").toFile()
    private val backend = Backend(File(home, "server"))
    private val watch = Watch(compose, home, Phone(backend))
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun stop() = backend.stop()

    /**
     * Only work that is enqueued or running counts, so cancelled or finished ticks read as absent.
     */
    private fun unique(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }

    @Test
    fun ticksRefreshTheSessionThenRevokeItAndWipeAfterTheGraceWeek() {
        // A 30 s token lifetime keeps every token close to expiry, so each refresh tick renews it.
        backend.tokenLifetimeSeconds = 30
        watch.boot(fresh = true)
        watch.launch()
        // Starts from the unpaired face with a phone stub; the wait below ends once the backend
        // has answered a refresh.
        watch.perform("tap:Start")
        watch.perform("allow")
        watch.passUntil { "POST /auth/refresh 200" in backend.calls }
        // The refresh tick runs when scheduled, and every 15 minutes; a token this close to expiry is renewed.
        val auth = WatchSessionMachineHolder.authManager(context)
        // Token after the first refresh. Moving the clock 15 minutes runs the tick again, and the
        // token must change.
        val renewed = auth.extract()!!.accessToken
        assertTrue("POST /auth/refresh 200" in backend.calls)
        watch.later(15 * 60_000L)
        assertNotEquals(renewed, auth.extract()!!.accessToken)

        // Once the installation is revoked on the backend, the next tick is expected to store
        // Revoked, cancel the refresh tick and keep the grace tick scheduled.
        backend.revoke(InstallationId.get(context))
        watch.later(15 * 60_000L)
        val store = SharedPrefsWatchSessionStore(context)
        assertTrue(store.read() is WatchSessionState.Revoked)
        assertTrue(unique("wear.session_tick.refresh").isEmpty())
        assertFalse(unique("wear.session_tick.grace").isEmpty())

        // A week and a day on (the wall clock cannot move, so the revocation is dated back).
        val segment = File(context.filesDir, "Recordings/rec-1/segments/1700000000000.aac").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(10))
        }
        // Read before the wipe, because the link store is checked afterwards under this ID.
        val peerId = store.readPeerId()!!
        // Revocation dated eight days back, past the grace week.
        store.write(WatchSessionState.Revoked(System.currentTimeMillis() - 8 * 24 * 3_600_000L))
        // A launch without a fresh boot runs the wipe: the state becomes Wiped, the segment is
        // deleted and no link entry is left for the peer.
        watch.boot(fresh = false)
        watch.launch()
        assertEquals(WatchSessionState.Wiped, store.read())
        assertFalse(segment.exists())
        assertNull(KeystoreKLinkStore(context).read(peerId))

        // A later launch after the wipe opens on the pairing screen.
        watch.boot(fresh = false)
        watch.launch()
        watch.node("Pair your watch").assertIsDisplayed()
    }

    @Test
    fun aWipeThatKeepsAFileKeepsItsQueuedUpload() {
        watch.boot(fresh = true)
        // A segment written to after the wipe looked is kept, and so is its queued upload.
        val segment = File(context.filesDir, "Recordings/rec-1/segments/1700000000000.aac").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(10))
            setLastModified(System.currentTimeMillis() + 60_000)
        }
        // The queued upload refers to the kept segment by its path.
        UploadQueue(File(context.filesDir, "upload/upload_queue.json")).insert(
            UploadQueueEntry(
                uploadId = "up-1", clientUploadId = null, filePath = segment.path, metadataJson = "{}", source = "wear",
                tenantId = "tenant-1", vaultId = "vault-1", state = UploadEntryState.Pending, retryCount = 0,
                authRetryCount = 0, nextRetryAt = null, createdAt = 0, recordingStartedAt = 0, lastError = null, success = null,
            ),
        )
        // The wipe signals the file it kept by throwing IncompleteWipeException.
        assertThrows(WearRecordingLayer.IncompleteWipeException::class.java) {
            runBlocking { WearRecordingLayer.wipeAllLocalRecordings(context) }
        }
        assertTrue(segment.exists())
        // queueEntries reads the same queue file, and the entry for the kept segment is still
        // there.
        assertEquals(listOf("up-1"), queueEntries(context).map { it.uploadId })
    }
}
