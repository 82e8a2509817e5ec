package net.allavan.app.wear.upload

import java.util.concurrent.CancellationException

import net.allavan.app.native_.auth.AuthError
import net.allavan.app.native_.auth.AuthManager
import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.upload.RefreshOutcome
import net.allavan.app.native_.upload.UploadAuthProvider

/**
 * `UploadAuthProvider` impl wrapping a token-source lambda.
 *
 * [validAccessToken] defers to whatever the token source returns.
 */
public class WearUploadAuthProvider(
    private val tokenProvider: suspend () -> String?,
    // Asked by [refresh]; a source that cannot renew its token is asked again through [tokenProvider].
    private val refreshedTokenProvider: suspend () -> String? = tokenProvider,
) : UploadAuthProvider {

    private val log = AppLog.tag("wear.upload_auth")

    override suspend fun validAccessToken(): String? = tokenProvider()

    /**
     * Asks [refreshedTokenProvider] for a new token and reports whether one is available.
     */
    override suspend fun refresh(): RefreshOutcome = try {
        val t = refreshedTokenProvider()
        if (t != null) {
            RefreshOutcome.Success
        } else {
            log.warn("wear.upload_auth_no_session")
            // No session is reported as Transient, not SessionExpired, so the caller may retry
            // later.
            RefreshOutcome.Transient(IllegalStateException("no device session"))
        }
    } catch (cancel: CancellationException) {
        // Rethrown before the Throwable catch so coroutine cancellation is not turned into a
        // Transient outcome.
        throw cancel
    } catch (expired: AuthError.SessionExpired) {
        // Must stay above the Throwable catch, or expiry would be reported as Transient.
        RefreshOutcome.SessionExpired
    } catch (t: Throwable) {
        log.warn(
            "wear.upload_auth_refresh_failed",
            mapOf("reason" to (t.message ?: t::class.java.simpleName)),
        )
        // Any other failure is treated as retryable.
        RefreshOutcome.Transient(t)
    }

    public constructor(authManager: AuthManager) : this(
        tokenProvider = { authManager.validAccessToken() },
        refreshedTokenProvider = { authManager.refreshAccessToken() },
    )
}
