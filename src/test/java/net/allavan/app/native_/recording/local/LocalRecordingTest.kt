/*
 * Exercises local recording export and manual upload against one segment file and its sidecar,
 * which LocalRecordingScanner finds by a key made of tenant, vault and file name. Uploads go to a
 * loopback HttpServer that records each request's path, Authorization header and body and answers
 * with whatever `status` holds. Tests can therefore inspect what was sent and also force a server
 * refusal. The auth provider always gives the same token, and the identity the uploader compares
 * against is passed in per test.
 */
package net.allavan.app.native_.recording.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.TransferMetadata
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.native_.upload.LiveUploadHttpClient
import net.allavan.app.native_.upload.RefreshOutcome
import net.allavan.app.native_.upload.UploadAuthProvider
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRecordingTest {
    private val filesDir = ApplicationProvider.getApplicationContext<Context>().filesDir
    private val paths = PathIsolation(filesDir)
    /**
     * Sixty-four known bytes let the export and the upload body be compared byte for byte. The
     * file name is the start time in ms. The sidecar carries the tenant, vault, timezone and split
     * reason the upload must forward.
     */
    private val segment = paths.segmentPath("rid", "1700000000000.aac").apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(64) { it.toByte() })
        TransferMetadataSidecar.write(
            File(parentFile, "1700000000000.meta"),
            TransferMetadata(tenantId = "t1", vaultId = "v1", captureTimezone = "Europe/Paris", splitReason = "hard_limit"),
        )
    }
    /**
     * t1, v1 and the file name match the sidecar and the segment; a key naming a file that does
     * not exist makes the exporter return null.
     */
    private val key = "localrec:v1:t1:v1:1700000000000.aac"
    private val scanner = LocalRecordingScanner(paths.recordingsRoot, queueEntriesProvider = { emptyList() })

    private class Request(val path: String, val auth: String?, val body: String)
    private val requests = CopyOnWriteArrayList<Request>()
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    @Volatile private var status = 201
    /**
     * Port 0 lets the system pick a free port, which the base URL reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests += Request(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1))
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }

    /**
     * Stopping with no delay frees the port after each test.
     */
    @After fun stopServer() = server.stop(0)

    /**
     * The identity pair is the tenant and vault the signed-in user is reported to have; the
     * uploader compares it with the segment's sidecar.
     */
    private fun uploader(identity: Pair<String?, String?>) = LocalRecordingManualUploader(
        scanner = scanner,
        httpClient = LiveUploadHttpClient(OkHttpClient()),
        authProvider = object : UploadAuthProvider {
            override suspend fun validAccessToken() = "tok"
            override suspend fun refresh() = RefreshOutcome.Success
        },
        baseUrlProvider = { "http://127.0.0.1:${server.address.port}/api/" },
        appVersion = "1.0",
        currentIdentityProvider = { identity },
    )

    @Test
    fun exporterCopiesTheRecordingOutOrHandsBackTheOriginalForMutation() = runBlocking {
        val exportDir = File(filesDir, "export")
        val exporter = LocalRecordingExporter(scanner, exportDir)

        // A plain export copies the file into exportDir under its own name and returns the copy's
        // path and the file name.
        val exported = exporter.export(key)!!
        assertEquals(mapOf("path" to File(exportDir, segment.name).absolutePath, "filename" to segment.name), exported)
        assertArrayEquals(segment.readBytes(), File(exported["path"] as String).readBytes())
        // With forMutation the original file's path comes back instead of a copy.
        assertEquals(segment.absolutePath, exporter.export(key, forMutation = true)!!["path"])
        assertEquals(null, exporter.export("localrec:v1:t1:v1:1.aac"))
    }

    @Test
    fun manualUploadPostsTheSegmentToTheVaultUploadEndpoint() = runBlocking {
        // assertSame holds because Uploaded is a single shared instance.
        assertSame(LocalRecordingActionResult.Uploaded, uploader("t1" to "v1").upload(key))

        val request = requests.single()
        assertEquals("/api/tenants/t1/vaults/v1/recordings/upload", request.path)
        assertEquals("Bearer tok", request.auth)
        assertTrue(request.body.contains(segment.readBytes().toString(Charsets.ISO_8859_1)))
        // The start time taken from the file name is sent as an ISO-8601 UTC instant, next to the
        // sidecar's timezone, split reason and a manual capture mode.
        assertTrue(request.body.contains("2023-11-14T22:13:20Z"))
        assertTrue(request.body.contains("Europe/Paris"))
        assertTrue(request.body.contains("\"capture_mode\":\"manual\""))
        assertTrue(request.body.contains("\"split_reason\":\"hard_limit\""))
    }

    @Test
    fun manualUploadSendsNothingForAnotherIdentityAndReportsAServerRefusal() = runBlocking {
        // The current identity's tenant t2 differs from the sidecar's t1, so the upload is refused
        // before any request is made.
        assertEquals("identity_mismatch", (uploader("t2" to "v1").upload(key) as LocalRecordingActionResult.Failed).reason)
        assertTrue(requests.isEmpty())

        // The refusal reason is "http_" followed by the status code, so 413 gives http_413.
        status = 413
        assertEquals("http_413", (uploader("t1" to "v1").upload(key) as LocalRecordingActionResult.Failed).reason)
    }
}
