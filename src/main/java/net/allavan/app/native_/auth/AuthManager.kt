/*
 * Supplies access tokens from a SecretStore, refreshing them through the injected refresh function
 * shortly before expiry or on demand. Both token methods funnel into performRefresh, where the
 * first caller owns the request and publishes its outcome through inFlight while concurrent
 * callers await that same result. On success the new session is written back, and on failure the
 * error is rethrown to the owner and to every waiter.
 */
package net.allavan.app.native_.auth

import java.time.Instant

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.allavan.app.native_.logging.AppLog

class AuthManager(
    private val store: SecretStore,
    private val refresh: suspend (baseUrl: String, refreshToken: String) -> RefreshResult,
    private val clock: () -> Instant = { Instant.now() },
    private val preflightSeconds: Long = 60L,
) {
    private val log = AppLog.tag("auth")

    fun store(session: AuthSession): Boolean = store.write(session)
    fun extract(): AuthSession? = store.read()
    fun extractDetailed(): SecretReadResult = store.readDetailed()
    fun clear() = store.clear()
    fun needsReauth(): Boolean = store.readNeedsReauth()
    fun clearNeedsReauth() = store.writeNeedsReauth(false)

    private val mutex = Mutex()

    // Shared result of the refresh currently running, so concurrent callers wait on one request.
    private var inFlight: CompletableDeferred<AuthSession>? = null

    suspend fun validAccessToken(): String? {
        val current = store.read() ?: return null
        val now = clock()
        // With the default 60 seconds, a token expiring in 45 seconds is refreshed now, while one
        // expiring in 90 seconds is returned unchanged, so a token is not sent just as it lapses.
        val refreshAt = current.expiresAt.minusSeconds(preflightSeconds)
        if (now.isBefore(refreshAt)) return current.accessToken
        return performRefresh(current).accessToken
    }

    /** Refreshes even a token that is still locally valid, e.g. one the server has rejected. */
    suspend fun refreshAccessToken(): String? {
        val current = store.read() ?: return null
        return performRefresh(current).accessToken
    }

    private suspend fun performRefresh(current: AuthSession): AuthSession {
        val deferred: CompletableDeferred<AuthSession>
        val isOwner: Boolean
        // Checking and setting inFlight under the mutex makes exactly one caller the owner, while
        // the network call itself runs outside the lock.
        mutex.withLock {
            val existing = inFlight
            if (existing != null) {
                deferred = existing
                isOwner = false
            } else {
                // A refresh that ended after [current] was read has already rotated its refresh
                // token; that session is used instead of sending the old token again.
                val stored = store.read()
                if (stored != null && stored.refreshToken != current.refreshToken) return stored
                deferred = CompletableDeferred()
                inFlight = deferred
                isOwner = true
            }
        }
        if (!isOwner) {
            // Waiters get the owner's session, or its exception rethrown by await.
            return deferred.await()
        }
        try {
            val result = refresh(current.baseUrl, current.refreshToken)
            val newSession = current.copy(
                accessToken = result.accessToken,
                refreshToken = result.refreshToken,
                expiresAt = clock().plusSeconds(result.expiresInSeconds),
            )
            store.write(newSession)
            deferred.complete(newSession)
            return newSession
        } catch (sessionExpired: AuthError.SessionExpired) {
            // Only a rejected refresh token marks the store as needing reauth, while transient
            // failures leave the flag alone so a later call can retry.
            store.writeNeedsReauth(true)
            log.warn("auth.refresh_failed", mapOf("reason" to "session_expired"))
            deferred.completeExceptionally(sessionExpired)
            throw sessionExpired
        } catch (transient: Throwable) {
            log.warn(
                "auth.refresh_failed",
                mapOf("reason" to "transient", "message" to (transient.message ?: "")),
            )
            deferred.completeExceptionally(transient)
            throw transient
        } finally {
            // Clearing in finally, on success or failure alike, lets the next call start a fresh
            // request instead of awaiting an already completed deferred.
            mutex.withLock { inFlight = null }
        }
    }
}
