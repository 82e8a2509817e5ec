/*
 * Runs AuthManager end to end: a KeystoreSecretStore over AndroidKeyStoreStandIn holds the
 * session, and AuthRefreshClient over OkHttp posts to a JDK HttpServer on loopback. The server
 * records each request's method and body. It always answers with the same token body, under
 * whatever status the test has set. Tests cover refresh near expiry and persistence, and which
 * failures set the reauth flag. They also cover two concurrent callers sharing one refresh.
 */
package net.allavan.app.native_.auth

import net.allavan.stubs.AndroidKeyStoreStandIn
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    /**
     * Port 0 lets the system pick a free port, which manager() reads back from
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The handler runs on server threads while the test thread reads this list, hence a concurrent
     * list.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Volatile, so a status the test thread sets is seen by the server's handler thread.
     */
    @Volatile private var status = 200

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server.createContext("/auth/refresh") { ex ->
            requests += ex.requestMethod + " " + ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The body is the same for every status, so only the status decides whether a refresh
            // succeeds.
            val body = """{"access_token":"a2","refresh_token":"r2","expires_in":3600}""".toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun store() = KeystoreSecretStore(ApplicationProvider.getApplicationContext())

    /**
     * Stores a session with tokens a1/r1 that expires expiresIn seconds from now and asserts the
     * write succeeded. clock defaults to the real time.
     */
    private fun manager(expiresIn: Long, clock: () -> Instant = { Instant.now() }): AuthManager {
        val base = "http://127.0.0.1:${server.address.port}/"
        val session = AuthSession("a1", "r1", Instant.now().plusSeconds(expiresIn), base, "wifi", "unit", "tenant")
        val manager = AuthManager(store(), AuthRefreshClient(OkHttpClient())::refresh, clock)
        assertTrue(manager.store(session))
        return manager
    }

    @Test
    fun nearExpiryTheTokenIsRefreshedOverHttpAndStored() = runBlocking {
        // With 30 seconds left, the manager refreshes before handing out a token.
        val manager = manager(expiresIn = 30)
        assertEquals("a2", manager.validAccessToken())
        assertEquals(1, requests.size)
        assertEquals("POST", requests[0].substringBefore(' '))
        assertEquals("r1", JSONObject(requests[0].substringAfter(' ')).getString("refresh_token"))
        // The refreshed session is kept encrypted and read back by a fresh store; far from expiry, no new request.
        assertEquals("r2", store().read()?.refreshToken)
        // expires_in 3600 puts the refreshed session an hour out, so this call sends no request
        // and the count stays at 1.
        assertEquals("a2", manager.validAccessToken())
        assertEquals(1, requests.size)
    }

    @Test
    fun onlyARejectedRefreshMarksTheSessionForReauth() = runBlocking {
        val manager = manager(expiresIn = 30)
        // A 500 is transient and leaves the reauth flag clear. A 401 throws SessionExpired and
        // sets the flag.
        status = 500
        try { manager.validAccessToken(); fail() } catch (_: AuthError.RefreshTransient) {}
        assertFalse(manager.needsReauth())
        status = 401
        try { manager.validAccessToken(); fail() } catch (_: AuthError.SessionExpired) {}
        assertTrue(manager.needsReauth())
        // Even a rejected refresh leaves the stored session in place, still holding a1.
        assertEquals("a1", manager.extract()?.accessToken)
    }

    @Test
    fun aCallerThatReadTheSessionBeforeAnotherRefreshedItTakesThatRefresh() = runBlocking {
        // lateHasRead signals that the late thread is parked in its clock read. firstDone releases
        // it after the main thread's refresh.
        val lateHasRead = CountDownLatch(1)
        val firstDone = CountDownLatch(1)
        // The late caller's clock is read just after its session read; it waits there for the first refresh to end.
        val manager = manager(expiresIn = 30) {
            // Blocks only the thread named "late", and only while firstDone is still open. Once it
            // is counted down, later clock reads on that thread pass straight through.
            if (Thread.currentThread().name == "late" && firstDone.count > 0) { lateHasRead.countDown(); firstDone.await() }
            Instant.now()
        }
        var lateToken: String? = null
        val late = thread(name = "late") { lateToken = runBlocking { manager.validAccessToken() } }
        lateHasRead.await()
        // The main thread refreshes while the late thread holds a session read taken before this
        // refresh.
        assertEquals("a2", manager.validAccessToken())
        firstDone.countDown()
        late.join()
        assertEquals("a2", lateToken)
        // The late caller got a2 without its own HTTP request, so one refresh served both.
        assertEquals(1, requests.size)
    }
}
