/*
 * Drives AuthCommandHandlers through an AuthManager that sits on an InMemorySecretStore and uses a
 * refresh function the tests can swap. Each test stores a session with storeAuth and checks the
 * plain maps the handlers return. It also checks the reauth flag, store failures, and sign-out
 * together with its cleared-credentials callback.
 */
package net.allavan.app.native_.auth

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AuthCommandHandlersTest {
    private val store = InMemorySecretStore()
    /**
     * The manager's refresh lambda reads this var on each call, so reassigning it during a test
     * changes every later refresh. The default rejects with SessionExpired.
     */
    private var refresh: suspend (String, String) -> RefreshResult = { _, _ -> throw AuthError.SessionExpired }
    private var clearedCalls = 0
    private val handlers = AuthCommandHandlers(
        AuthManager(store, { baseUrl, token -> refresh(baseUrl, token) }),
        vaultIdProvider = { "vault9" },
        onCredentialsCleared = { clearedCalls++ },
    )
    /**
     * The full argument set that storeAuth accepts. expiresAt is far in the future, so getAuth
     * returns the stored token without refreshing.
     */
    private val args = mapOf(
        "accessToken" to "at1", "refreshToken" to "rt1", "expiresAt" to "2099-01-01T00:00:00Z",
        "baseUrl" to "https://backend.invalid", "slotConnectionType" to "cloud", "slotDpUnitId" to "u1",
        "slotTenantId" to "t1",
    )

    @Test
    fun storedSessionIsExtractedAndGivesItsToken() = runBlocking {
        handlers.storeAuth(args)

        // extractAuth gives back every stored argument, plus partialRead false and the vaultId
        // from vaultIdProvider.
        assertEquals(args + mapOf("partialRead" to false, "vaultId" to "vault9"), handlers.extractAuth())
        assertEquals(mapOf("isLoggedIn" to true, "accessToken" to "at1"), handlers.getAuth())
    }

    @Test
    fun getAuthAfterAFailedRefresh() = runBlocking {
        // A past expiresAt forces a refresh, and the default refresh rejects it.
        handlers.storeAuth(args + ("expiresAt" to "2000-01-01T00:00:00Z"))

        assertEquals(mapOf("isLoggedIn" to false, "accessToken" to null), handlers.getAuth())
        assertEquals(mapOf("needsReauth" to true), handlers.checkNeedsReauth())
        handlers.clearNeedsReauth()
        assertEquals(mapOf("needsReauth" to false), handlers.checkNeedsReauth())
        // A transient failure, unlike SessionExpired, still yields the stored token "at1" and a
        // logged-in result.
        refresh = { _, _ -> throw AuthError.RefreshTransient("offline") }
        assertEquals(mapOf("isLoggedIn" to true, "accessToken" to "at1"), handlers.getAuth())
    }

    @Test
    fun storeAuthRefusesIncompleteArgsAndReportsAFailedWrite() {
        assertThrows(IllegalArgumentException::class.java) { handlers.storeAuth(args - "baseUrl") }
        // Rejecting writes makes the same complete args fail with StoreFailed instead of
        // succeeding.
        store.writable = false
        assertThrows(AuthError.StoreFailed::class.java) { handlers.storeAuth(args) }
    }

    @Test
    fun signOutClearsTheSessionAndTellsTheListener() {
        handlers.storeAuth(args)

        assertEquals(
            mapOf("quarantineActive" to false, "quarantinePersisted" to false, "credentialsDeleted" to true),
            handlers.signOutAuth(),
        )
        // After sign-out, only the partialRead key is left.
        assertEquals(mapOf("partialRead" to false), handlers.extractAuth())
        // The clear listener ran exactly once for a single sign-out.
        assertEquals(1, clearedCalls)
    }
}
