/*
 * Follows a recorded segment from the upload queue file, through WorkManager unique work named
 * upload.<id>, to a multipart POST against the loopback Backend for the session's tenant and
 * vault. Each test reads the queue back from disk through queueEntries and the work through
 * uploadWork. The server side is checked through Backend.calls and the files under its uploads
 * folder. Every test builds a new temp home, so Backend's state starts empty, and the @After hook
 * stops its server.
 */
package net.allavan.app.wear.upload

import android.content.Context
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkInfo
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.RecordingSegmentState
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.native_.upload.UploadEntryState
import net.allavan.app.native_.upload.UploadQueue
import net.allavan.app.native_.upload.UploadQueueEntry
import net.allavan.app.native_.upload.UploadSuccess
import net.allavan.app.wear.pairing.InstallationId
import net.allavan.app.wear.recording.WearRecordingLayer
import net.allavan.app.wear.session.WatchSessionMachineHolder
import net.allavan.stubs.Backend
import net.allavan.stubs.Phone
import net.allavan.stubs.Watch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class SegmentUploadTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val home = Files.createTempDirectory("watch").toFile()
    /**
     * Backend keeps its state in home/server. A new home per test means its upload counter starts
     * at zero, so ids run rec-1, rec-2 and so on, in the order uploads are accepted.
     */
    private val backend = Backend(File(home, "server"))
    private val watch = Watch(compose, home, Phone(backend))
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After fun stop() = backend.stop()

    private fun entries() = queueEntries(context)

    /**
     * single throws unless exactly one entry has this uploadId, so a missing or duplicated entry
     * fails the test.
     */
    private fun entry(uploadId: String) = entries().single { it.uploadId == uploadId }

    /**
     * The sidecar sits beside the segment file under the name RecordingFilename.sidecarFor gives
     * it; read returns a nullable result, which callers assert with !!.
     */
    private fun sidecarOf(entry: UploadQueueEntry) =
        File(entry.filePath).let { TransferMetadataSidecar.read(File(it.parentFile, RecordingFilename.sidecarFor(it.name))) }

    private fun startPaired() {
        watch.boot(fresh = true)
        watch.launch()
        watch.pair()
    }

    @Test
    fun aClosedSegmentIsQueuedForTheSessionsVaultAndUploaded() {
        startPaired()
        watch.recordSegment(first = true)

        val entry = entries().single()
        assertEquals(UploadEntryState.Completed, entry.state)
        assertEquals("tenant-1" to "vault-1", entry.tenantId to entry.vaultId)
        // rec-1 and asset-1 come from Backend's counter, which this first accepted upload raises
        // from 0 to 1.
        assertEquals(UploadSuccess("rec-1", "asset-1"), entry.success)
        assertEquals(listOf("POST /tenants/tenant-1/vaults/vault-1/recordings/upload 201"), backend.uploadCalls())
        // Backend writes the multipart file part out byte for byte, so the stored file must equal
        // the segment on disk.
        assertArrayEquals(File(entry.filePath).readBytes(), backend.uploads().single().readBytes())
        assertEquals(RecordingSegmentState.Uploaded, sidecarOf(entry)!!.segmentState)
        assertEquals(WorkInfo.State.SUCCEEDED, uploadWork(context, entry.uploadId).single().state)
        assertEquals(WearUploadQueueSummary(1, mapOf(UploadEntryState.Completed to 1)), WearRecordingLayer.uploadEvents.queueSummary.value)
    }

    @Test
    fun a401IsSentAgainAfterATokenRefreshAtMostTwiceAndARevokedDeviceFailsForGood() {
        // Every token the watch holds is inside its refresh window, so each token read renews it.
        backend.tokenLifetimeSeconds = 30
        startPaired()
        // Backend checks the token first and then answers every upload with this status, so even a
        // freshly refreshed token gets 401.
        backend.uploadFailureStatus = 401
        // Calls made while pairing are counted here and dropped below, so only the recording's
        // requests are examined.
        val before = backend.calls.size
        watch.recordSegment(first = true)

        val refused = entries().single()
        assertEquals(UploadEntryState.FailedPermanent, refused.state)
        assertEquals("auth_retry_limit", refused.lastError!!.code)
        assertEquals(WorkInfo.State.FAILED, uploadWork(context, refused.uploadId).single().state)
        val calls = backend.calls.drop(before).filter { it.startsWith("POST") }
        // Three upload POSTs means the first attempt plus two resends after refreshes; the entry
        // is then failed with auth_retry_limit.
        assertEquals(List(3) { "POST /tenants/tenant-1/vaults/vault-1/recordings/upload 401" }, backend.uploadCalls())
        // The token is renewed before the first POST and again before they are sent again (a read
        // may share a renewal that another reader has just made, so not before every POST).
        val posts = calls.indices.filter { calls[it].contains("/recordings/upload") }
        assertTrue(calls.toString(), calls.subList(posts.first(), posts.last()).contains("POST /auth/refresh 200"))
        assertTrue(calls.toString(), calls.subList(0, posts[0]).contains("POST /auth/refresh 200"))

        backend.uploadFailureStatus = null
        // A revoked device gets 401 from /auth/refresh and matches no token in authorized, so the
        // watch loses its session.
        backend.revoke(InstallationId.get(context))
        watch.recordSegment()

        val revoked = entries().single { it.uploadId != refused.uploadId }
        assertEquals(UploadEntryState.FailedPermanent, revoked.state)
        assertEquals("missing_access_token", revoked.lastError!!.code)
        // There are still three upload calls, so the second segment fails without any POST
        // reaching the server.
        assertEquals(3, backend.uploadCalls().size)
        assertTrue(WatchSessionMachineHolder.authManager(context).needsReauth())
    }

    @Test
    fun aSegmentClosedOfflineWaitsForTheNetworkAndA503WaitsForItsBackoff() {
        startPaired()
        watch.network(null)
        watch.recordSegment(first = true)

        val offline = entries().single()
        assertEquals(UploadEntryState.Pending, offline.state)
        // While offline, the entry stays Pending and no unique work is enqueued for it at all.
        assertEquals(emptyList<WorkInfo>(), uploadWork(context, offline.uploadId))
        watch.network(NetworkCapabilities.TRANSPORT_WIFI)
        watch.until { entry(offline.uploadId).state == UploadEntryState.Completed }
        assertEquals(UploadEntryState.Completed, entry(offline.uploadId).state)

        backend.uploadFailureStatus = 503
        watch.recordSegment()
        val failed = entries().single { it.uploadId != offline.uploadId }
        assertEquals(UploadEntryState.FailedRecoverable, failed.state)
        assertEquals("http_503", failed.lastError!!.code)
        watch.pass(1_000)
        // A second later there is still a single 503, so the failed entry is not resent at once.
        assertEquals(1, backend.uploadCalls().count { it.endsWith(" 503") })

        backend.uploadFailureStatus = null
        // WorkManager's backoff after the first retry is 30 s.
        watch.later(30_000)
        watch.until { entry(failed.uploadId).state == UploadEntryState.Completed }
        assertEquals(UploadEntryState.Completed, entry(failed.uploadId).state)
        // The two stored files are the segment sent after the network returned and the one resent
        // after the backoff.
        assertEquals(2, backend.uploads().size)
    }

    @Test
    fun inLowDataModeACellularWatchHoldsUploadsUntilTheSwitchIsTurnedOff() {
        startPaired()
        watch.perform("tap:Settings")
        watch.perform("tap:Low-data mode")
        watch.perform("swipe:down")
        watch.perform("swipe:down")
        assertTrue(WUploadPreferences(context).lowDataModeEnabled)
        watch.network(NetworkCapabilities.TRANSPORT_CELLULAR)
        watch.recordSegment(first = true)

        val held = entries().single()
        assertEquals(UploadEntryState.Pending, held.state)
        val work = uploadWork(context, held.uploadId).single()
        // The work waits on an UNMETERED constraint, which a cellular network does not meet, so
        // nothing reaches the server in the next second.
        assertEquals(WorkInfo.State.ENQUEUED to NetworkType.UNMETERED, work.state to work.constraints.requiredNetworkType)
        watch.pass(1_000)
        assertEquals(emptyList<String>(), backend.uploadCalls())

        watch.perform("tap:Settings")
        watch.perform("tap:Low-data mode")
        watch.until { entry(held.uploadId).state == UploadEntryState.Completed }
        assertFalse(WUploadPreferences(context).lowDataModeEnabled)
        assertEquals(UploadEntryState.Completed, entry(held.uploadId).state)
        assertEquals(listOf("POST /tenants/tenant-1/vaults/vault-1/recordings/upload 201"), backend.uploadCalls())
    }

    @Test
    fun afterAKillTheEntryLeftUploadingIsSentAndOldCompletedEntriesArePruned() {
        startPaired()
        watch.recordSegment(first = true)
        val old = entries().single()
        // The server sits on the next upload, and the power goes off meanwhile: what the dying
        // process does after that never reaches the disk.
        backend.holdUploads = true
        val saved = File(home, "data/files/upload/upload_queue.json")
        val powerCut = thread {
            // blocking makes this thread sleep instead of running the watch, because the main
            // thread is inside recordSegment meanwhile.
            watch.until(blocking = true) { entries().any { it.state == UploadEntryState.Uploading } }
            watch.powerOff()
            // Clearing the hold lets the held request finish on the server, which stores it as
            // upload 2 although the app never records the answer. The resend after the reboot
            // becomes upload 3, hence rec-3 and three files below.
            backend.holdUploads = false
        }
        watch.recordSegment()
        powerCut.join()
        // The queue file is read directly after the power cut, which shows the second entry last
        // written as Uploading.
        val cut = UploadQueue(saved).load().single { it.uploadId != old.uploadId }
        assertEquals(UploadEntryState.Uploading, cut.state)
        // The wall clock cannot move, so the first upload is dated back past the queue's 7 days.
        UploadQueue(saved).run {
            load()
            // 8 * 86_400_000 ms is eight days, one day more than the queue keeps completed
            // entries.
            update(old.copy(createdAt = old.createdAt - 8 * 86_400_000L))
        }

        watch.boot(fresh = false)
        watch.launch()
        // singleOrNull waits for the old entry to be pruned as well as for the resend to complete.
        watch.until { entries().singleOrNull()?.state == UploadEntryState.Completed }

        val resent = entries().single()
        assertEquals(cut.uploadId, resent.uploadId)
        assertEquals(UploadSuccess("rec-3", "asset-3"), resent.success)
        assertEquals(3, backend.uploads().size)
    }

    @Test
    fun deletingRecordingsFromTheListRemovesTheirQueueEntries() {
        startPaired()
        watch.recordSegment(first = true)
        backend.uploadFailureStatus = 503
        watch.recordSegment()
        assertEquals(
            setOf(UploadEntryState.Completed, UploadEntryState.FailedRecoverable),
            entries().map { it.state }.toSet(),
        )
        // The paths are taken before clearing, because the entries that hold them are removed.
        val files = entries().map { File(it.filePath) }

        watch.perform("tap:Recordings")
        watch.perform("tap:View all")
        watch.perform("tap:Clear all")
        watch.perform("tap:Confirm")

        assertEquals(emptyList<UploadQueueEntry>(), entries())
        assertTrue(files.none { it.exists() })
    }
}
