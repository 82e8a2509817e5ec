/*
 * Implements SessionRefresher by asking AuthManager for a valid access token and mapping what
 * happens to a RefreshOutcome. Having a token counts as Renewed, while having none is logged and
 * reported as NetworkFailure.
 */
package net.allavan.app.wear.pairing

import java.util.concurrent.CancellationException
import net.allavan.app.native_.auth.AuthError
import net.allavan.app.native_.auth.AuthManager
import net.allavan.app.native_.link.session.RefreshOutcome
import net.allavan.app.native_.link.session.SessionRefresher
import net.allavan.app.native_.logging.AppLog

/**
 * `Revoked` comes only from `SessionExpired`; every other failure is
 * reported as `NetworkFailure`.
 */
class WearSessionRefresher(private val authManager: AuthManager) : SessionRefresher {
    private val log = AppLog.tag("wear.session_refresh")

    /**
     * A non-null token from validAccessToken counts as Renewed; how the token is obtained or
     * renewed is left to AuthManager.
     */
    override suspend fun refresh(): RefreshOutcome {
        return try {
            if (authManager.validAccessToken() != null) {
                RefreshOutcome.Renewed
            } else {
                log.warn("wear.refresh_no_session", mapOf("base_url" to diagnosticBaseUrl()))
                RefreshOutcome.NetworkFailure
            }
        } catch (cause: CancellationException) {
            // This catch comes before the Throwable catch so that coroutine cancellation
            // propagates instead of turning into NetworkFailure.
            throw cause
        } catch (expired: AuthError.SessionExpired) {
            RefreshOutcome.Revoked
        } catch (cause: Throwable) {
            // Any other failure is treated as a network failure, not a revocation.
            log.warn(
                "wear.refresh_failed",
                mapOf(
                    "base_url" to diagnosticBaseUrl(),
                    "reason" to (cause.message ?: cause::class.java.simpleName),
                ),
            )
            RefreshOutcome.NetworkFailure
        }
    }

    /**
     * The base URL is read from the stored session only to add context to log events, and it falls
     * back to "unknown" when extract returns null.
     */
    private fun diagnosticBaseUrl(): String {
        return authManager.extract()?.baseUrl ?: "unknown"
    }
}
