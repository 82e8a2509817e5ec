package net.allavan.app.native_.auth

/**
 * Auth command handlers backed by [AuthManager].
 *
 *  - Partial-extract path returns `{partialRead: true}` instead of
 *    throwing, so callers can tell unreadable credentials from no credentials.
 */
class AuthCommandHandlers(
    private val manager: AuthManager,
    private val vaultIdProvider: () -> String? = { null },
    private val onCredentialsCleared: () -> Unit = {},
) {
    @Throws(AuthError.StoreFailed::class)
    fun storeAuth(args: Map<String, Any?>?) {
        val map = args ?: throw IllegalArgumentException("storeAuth: null args")
        val session = AuthSession.fromMap(map)
            ?: throw IllegalArgumentException("storeAuth: incomplete 7-tuple")
        // Only a false result from store maps to StoreFailed; null or incomplete args throw
        // IllegalArgumentException instead.
        if (!manager.store(session)) {
            throw AuthError.StoreFailed
        }
    }

    fun extractAuth(): Map<String, Any?> {
        return when (val result = manager.extractDetailed()) {
            is SecretReadResult.Empty -> mapOf("partialRead" to false)
            is SecretReadResult.Partial -> mapOf("partialRead" to true)
            is SecretReadResult.Session -> {
                val base = mutableMapOf<String, Any?>()
                base.putAll(result.session.toMap())
                // Set after putAll so it overrides any partialRead key that the session map
                // carries.
                base["partialRead"] = false
                // Add the vault id when one is available.
                val vaultId = vaultIdProvider()?.takeIf { it.isNotBlank() }
                if (vaultId != null) {
                    base["vaultId"] = vaultId
                }
                base
            }
        }
    }

    /**
     * Returns `isLoggedIn: true` with the access token when a valid access
     * token can be obtained, or `{isLoggedIn: false, accessToken: null}`
     * otherwise.
     */
    suspend fun getAuth(): Map<String, Any?> {
        // An expired session reports not-logged-in; any other failure falls
        // back to the stored session.
        val accessToken = try {
            manager.validAccessToken()
        } catch (_: AuthError.SessionExpired) {
            // This clause must stay ahead of the Throwable catch, or an expired session would fall
            // back to the stored token.
            null
        } catch (_: Throwable) {
            // Other failure: fall back to present credentials.
            manager.extract()?.accessToken
        }
        return if (accessToken != null) {
            mapOf("isLoggedIn" to true, "accessToken" to accessToken)
        } else {
            mapOf("isLoggedIn" to false, "accessToken" to null)
        }
    }

    /**
     * Clears the stored credentials, then notifies the credentials-cleared
     * callback.
     */
    fun clearAuth() {
        manager.clear()
        // Runs only after clear returns; if clear throws, the callback is skipped.
        onCredentialsCleared()
    }

    /**
     * Signs out through [clearAuth] and returns the cleanup attestations.
     *
     * Both quarantine fields are always `false`; `credentialsDeleted` is
     * always `true`.
     */
    fun signOutAuth(): Map<String, Any> {
        clearAuth()
        // These values are constant and do not depend on what clear did.
        return mapOf(
            "quarantineActive" to false,
            "quarantinePersisted" to false,
            "credentialsDeleted" to true,
        )
    }

    /**
     * Reports whether a full re-authentication is required.
     */
    fun checkNeedsReauth(): Map<String, Any?> =
        mapOf("needsReauth" to manager.needsReauth())

    /**
     * Clears the re-authentication flag.
     */
    fun clearNeedsReauth() {
        manager.clearNeedsReauth()
    }
}
