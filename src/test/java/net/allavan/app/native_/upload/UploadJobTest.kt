/*
 * Runs real uploads end to end. UploadExecutor enqueues a segment, WorkManager runs the upload
 * worker, and the worker posts multipart data to a loopback backend using tokens from AuthManager.
 * The worker reads its collaborators from the global UploadWorkerDependencies, so setUp fills
 * every field before any work runs. The network is faked through Robolectric's ConnectivityManager
 * shadow, and nowMs serves as the executor's clock, so backoff can be tested without waiting. Each
 * test scripts the backend's answers per path, runs the unique work for one upload, and then
 * checks the queue entry, the work state, the sidecar and the recorded requests.
 */
package net.allavan.app.native_.upload

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Instant
import net.allavan.app.native_.auth.AuthManager
import net.allavan.app.native_.auth.AuthRefreshClient
import net.allavan.app.native_.auth.AuthSession
import net.allavan.app.native_.auth.InMemorySecretStore
import net.allavan.app.native_.recording.persistence.RecordingSegmentState
import net.allavan.app.native_.recording.persistence.TransferMetadata
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.wear.upload.WNetworkClassifier
import net.allavan.app.wear.upload.WUploadPreferences
import net.allavan.app.wear.upload.WearUploadAuthProvider
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class UploadJobTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Records each request it receives and replies to each path with the scripted answers, used in
     * turn when several are given.
     */
    private val backend = LoopbackBackend()
    private val uploadPath = "/tenants/t1/vaults/v1/recordings/upload"
    private val queueFile = File(context.filesDir, "upload/upload_queue.json")
    private val segment = File(context.filesDir, "Recordings/rec1/segments/1700000000000.aac")
    private val sidecar = File(segment.parentFile, "1700000000000.meta")
    /**
     * Executor clock in milliseconds; the backoff test advances it by hand.
     */
    private var nowMs = 1_800_000_000_000L
    /**
     * Starts with a token valid for an hour, so the first post uses at1 without a refresh unless a
     * test replaces the session.
     */
    private val store = InMemorySecretStore(session("at1", Instant.now().plusSeconds(3600)))
    private lateinit var queue: UploadQueue
    private lateinit var executor: UploadExecutor
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Wi-Fi transport plus internet capability stands for online; an empty capabilities instance
     * stands for offline.
     */
    private val wifi = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun session(access: String, expiresAt: Instant) =
        AuthSession(access, "rt1", expiresAt, backend.baseUrl, "cloud", "unit1", "t1")

    @Before
    fun setUp() {
        // The synchronous executor makes WorkManager run each worker directly, once the test
        // driver marks its constraints as met.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // Starts online, so enqueue schedules work right away.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        segment.parentFile!!.mkdirs()
        segment.writeText("AUDIO-BYTES")
        // The sidecar marks the segment UploadReady for t1 and v1. The success test expects it to
        // become Uploaded.
        TransferMetadataSidecar.write(
            sidecar, TransferMetadata(tenantId = "t1", vaultId = "v1", segmentState = RecordingSegmentState.UploadReady),
        )
        // Fixed current identity that matches the tenant and vault of every enqueued request.
        val identity = { "t1" to "v1" }
        val retryPolicy = RetryPolicy()
        queue = UploadQueue(queueFile)
        // The callback refers to executor, which is assigned just below. monitor.start() is called
        // only at the end of setUp, after every dependency is in place.
        val monitor = NetworkMonitor(connectivity) { available -> if (available) executor.onNetworkAvailable() }
        executor = UploadExecutor(
            queue,
            monitor,
            LiveWorkScheduler(context, WUploadPreferences(context), WNetworkClassifier(context)),
            retryPolicy,
            clock = { nowMs },
            currentIdentityProvider = identity,
        )
        val authManager = AuthManager(store, AuthRefreshClient(OkHttpClient())::refresh)
        // These are global fields shared with the worker. setUp overwrites them for each test, and
        // a test may replace one of them, as the watch provider test does with authProvider.
        UploadWorkerDependencies.executor = executor
        UploadWorkerDependencies.authProvider = LiveUploadAuthProvider(authManager)
        UploadWorkerDependencies.httpClient = LiveUploadHttpClient(OkHttpClient())
        UploadWorkerDependencies.multipartBuilder = LiveMultipartBuilderFacade()
        UploadWorkerDependencies.retryPolicy = retryPolicy
        UploadWorkerDependencies.baseUrl = backend.baseUrl
        UploadWorkerDependencies.queue = queue
        UploadWorkerDependencies.currentIdentityProvider = identity
        // Both optional hooks are left null, so no retention scanner or upload gate takes part.
        UploadWorkerDependencies.retentionScanner = null
        UploadWorkerDependencies.uploadGate = null
        monitor.start()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Enqueues the prepared segment with fixed metadata and returns the new upload ID. Whether
     * work is scheduled at once depends on the current network state.
     */
    private fun enqueue(): String = executor.enqueue(
        EnqueueRequest(
            audioFilePath = segment.path, startedAtIso = "2023-11-14T22:13:20Z", format = "aac", source = "watch",
            captureMetadataJson = """{"capture_mode":"auto"}""", tenantId = "t1", vaultId = "v1",
            recordingStartedAtMs = 1_700_000_000_000L, captureTimezone = "Europe/Berlin",
        ),
    )

    /** Runs the work scheduled for [uploadId] and returns its entry and work state afterwards. */
    private fun runWork(uploadId: String): Pair<UploadQueueEntry, WorkInfo.State> {
        val wm = WorkManager.getInstance(context)
        // Unique work is named upload.<id>. Earlier runs of the same upload may already be
        // finished, so the single run still pending is picked.
        val work = wm.getWorkInfosForUniqueWork("upload.$uploadId").get().single { !it.state.isFinished }
        // Marks the constraints as met, which lets WorkManager start the worker.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        // A token refresh resumes the worker on another thread, so wait for the run to end.
        var info = wm.getWorkInfoById(work.id).get()!!
        // Polls every 50 ms for at most 100 rounds, about 5 s. It stops when the work finishes, or
        // when it is enqueued again after at least one attempt, which is how a retry shows up.
        for (i in 0 until 100) {
            if (info.state.isFinished || info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED) break
            Thread.sleep(50)
            info = wm.getWorkInfoById(work.id).get()!!
        }
        // Reads the entry straight from the shared queue; the !! fails the test if the entry is
        // gone.
        return queue.byId(uploadId)!! to info.state
    }

    @Test
    fun queuedSegmentIsPostedAndMarkedUploaded() {
        // A 201 answer carrying both IDs is expected to become UploadSuccess("r9", "a9") on the
        // entry.
        backend.answer(uploadPath, 201 to """{"recording_id":"r9","asset_id":"a9"}""")

        val (entry, work) = runWork(enqueue())

        assertEquals(WorkInfo.State.SUCCEEDED, work)
        assertEquals(UploadEntryState.Completed, entry.state)
        assertEquals(UploadSuccess("r9", "a9"), entry.success)
        assertEquals(RecordingSegmentState.Uploaded, TransferMetadataSidecar.read(sidecar)!!.segmentState)
        // A new UploadQueue over the same file also reads Completed, so the state was written to
        // the file.
        assertEquals(UploadEntryState.Completed, UploadQueue(queueFile).load().single().state)
        val request = backend.requests.single()
        assertEquals(uploadPath, request.path)
        assertEquals("Bearer at1", request.authorization)
        assertTrue(request.body.contains("AUDIO-BYTES"))
        // The recorded_at part carries startedAtIso with a Content-Length of 20, which is that
        // string's length in bytes.
        assertTrue(request.body.contains("name=\"recorded_at\"\r\nContent-Length: 20\r\n\r\n2023-11-14T22:13:20Z"))
    }

    @Test
    fun segmentQueuedOfflineIsUploadedWhenTheNetworkComesBack() {
        backend.answer(uploadPath, 201 to "{}")
        val network = connectivity.activeNetwork!!
        // The monitor registered these callbacks during setUp; calling them here simulates a
        // network change.
        val callbacks = shadowOf(connectivity).networkCallbacks
        // Empty capabilities followed by onLost make the device look offline before the enqueue.
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        callbacks.forEach { it.onLost(network) }

        val id = enqueue()

        // Enqueueing while offline schedules no work at all.
        assertEquals(emptyList<WorkInfo>(), WorkManager.getInstance(context).getWorkInfosForUniqueWork("upload.$id").get())
        shadowOf(connectivity).setNetworkCapabilities(network, wifi)
        // Coming back online reaches executor.onNetworkAvailable through the monitor, which then
        // schedules the pending upload.
        callbacks.forEach { it.onAvailable(network) }
        assertEquals(UploadEntryState.Completed, runWork(id).first.state)
    }

    @Test
    fun unauthorizedIsSentAgainAfterARefreshAtMostTwice() {
        backend.answer("/auth/refresh", 200 to """{"access_token":"at2","refresh_token":"rt2","expires_in":3600}""")
        // Every post is answered with 401, and every refresh succeeds.
        backend.answer(uploadPath, 401 to "")

        val (entry, work) = runWork(enqueue())

        assertEquals(WorkInfo.State.FAILED, work)
        assertEquals(UploadEntryState.FailedPermanent, entry.state)
        assertEquals("auth_retry_limit", entry.lastError!!.code)
        // One first post plus two resends. After that the entry fails permanently with
        // auth_retry_limit and the work ends FAILED.
        assertEquals(3, backend.requests.count { it.path == uploadPath })
    }

    @Test
    fun expiredTokenIsRefreshedAndA401IsSentAgainWithAnotherRefreshedToken() {
        // An expired session makes the first request a refresh with rt1, sent before any post.
        store.session = session("old", Instant.now().minusSeconds(1))
        backend.answer(
            "/auth/refresh",
            200 to """{"access_token":"at2","refresh_token":"rt2","expires_in":3600}""",
            200 to """{"access_token":"at3","refresh_token":"rt3","expires_in":3600}""",
        )
        // The first post gets 401, which leads to a second refresh using rt2. The resend with at3
        // then gets 201.
        backend.answer(uploadPath, 401 to "", 201 to "{}")

        val (entry, _) = runWork(enqueue())

        assertEquals(UploadEntryState.Completed, entry.state)
        assertEquals(listOf("/auth/refresh", uploadPath, "/auth/refresh", uploadPath), backend.requests.map { it.path })
        assertEquals("""{"refresh_token":"rt1"}""", backend.requests[0].body)
        assertEquals("""{"refresh_token":"rt2"}""", backend.requests[2].body)
        assertEquals(listOf("Bearer at2", "Bearer at3"), backend.requests.filter { it.path == uploadPath }.map { it.authorization })
        // The refresh token returned by the last refresh is saved back into the store.
        assertEquals("rt3", store.session!!.refreshToken)
    }

    @Test
    fun aRejectedTokenThatIsLocallyValidIsRefreshedThroughTheWatchsProvider() {
        // Only the auth provider is swapped. Token at1 is still locally valid, so the refresh
        // happens only because the server rejected it.
        UploadWorkerDependencies.authProvider = WearUploadAuthProvider(AuthManager(store, AuthRefreshClient(OkHttpClient())::refresh))
        backend.answer("/auth/refresh", 200 to """{"access_token":"at2","refresh_token":"rt2","expires_in":3600}""")
        backend.answer(uploadPath, 401 to "", 201 to "{}")

        assertEquals(UploadEntryState.Completed, runWork(enqueue()).first.state)
        assertEquals(listOf("Bearer at1", "Bearer at2"), backend.requests.filter { it.path == uploadPath }.map { it.authorization })
    }

    @Test
    fun recoverableStatusIsRetriedOnlyOnceItsBackoffIsDue() {
        // The first post gets 503 and the later retry gets 201.
        backend.answer(uploadPath, 503 to "busy", 201 to "{}")
        val id = enqueue()

        val (failed, work) = runWork(id)

        // A recoverable failure leaves the work enqueued for another attempt instead of failed.
        assertEquals(WorkInfo.State.ENQUEUED, work)
        assertEquals(UploadEntryState.FailedRecoverable, failed.state)
        assertEquals("http_503", failed.lastError!!.code)
        assertEquals(1, failed.retryCount)
        // The first retry is due 30 000 ms after the clock reading at the time of failure.
        assertEquals(nowMs + 30_000, failed.nextRetryAt)
        // At 29 999 ms the retry is not yet due, so onNetworkAvailable leaves the entry waiting.
        // One more millisecond reaches nextRetryAt, and the upload runs.
        nowMs += 29_999
        executor.onNetworkAvailable()
        assertEquals(UploadEntryState.FailedRecoverable, queue.byId(id)!!.state)
        nowMs += 1
        executor.onNetworkAvailable()
        assertEquals(UploadEntryState.Completed, runWork(id).first.state)
    }

    @Test
    fun permanentStatusFailsWithTheServersErrorCode() {
        // Pairs of a 422 body and the expected error code. The first has a nested
        // detail.error_code, the second has a top-level error_code because detail is a string, and
        // the empty body falls back to http_422.
        val cases = listOf(
            """{"detail":{"error_code":"recording.upload_rejected_invalid_time"}}""" to "recording.upload_rejected_invalid_time",
            """{"detail":"bad","error_code":"top_level"}""" to "top_level",
            "" to "http_422",
        )
        // Each case enqueues a new upload against the same backend, queue and WorkManager, and
        // runWork picks the unfinished work of that upload.
        for ((body, code) in cases) {
            backend.answer(uploadPath, 422 to body)

            val (entry, work) = runWork(enqueue())

            assertEquals(WorkInfo.State.FAILED, work)
            assertEquals(UploadEntryState.FailedPermanent, entry.state)
            assertEquals(code, entry.lastError!!.code)
        }
    }
}
