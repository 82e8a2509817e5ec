/*
 * Wraps token lookup as a suspending callable object for retention code.
 */
package net.allavan.app.wear.recording

import net.allavan.app.native_.auth.AuthManager

/** Access-token fetcher for [net.allavan.app.native_.recording.retention.RecordingRetentionCoordinator]; delegates to [AuthManager.validAccessToken]. */
internal class RetentionAccessTokenFetcher(private val authManager: AuthManager) {
    /**
     * Returns the auth manager's nullable result unchanged; nothing is cached here.
     */
    suspend operator fun invoke(): String? = authManager.validAccessToken()
}
