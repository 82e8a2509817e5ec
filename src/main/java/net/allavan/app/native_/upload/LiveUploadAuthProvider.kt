package net.allavan.app.native_.upload

import java.util.concurrent.CancellationException

import net.allavan.app.native_.auth.AuthError
import net.allavan.app.native_.auth.AuthManager

/**
 * 운영 [UploadAuthProvider] 구현.
 *
 * [AuthManager]를 통해 access token을 가져오고, [RefreshOutcome]으로 결과를 전달한다.
 * 토큰이 null이거나 [AuthError.SessionExpired]가 발생하면 [RefreshOutcome.SessionExpired],
 * 그 외 예외는 [RefreshOutcome.Transient].
 */
class LiveUploadAuthProvider(private val authManager: AuthManager) : UploadAuthProvider {

    override suspend fun validAccessToken(): String? {
        return authManager.validAccessToken()
    }

    override suspend fun refresh(): RefreshOutcome {
        return try {
            // A null token means SessionExpired, the same result as a thrown SessionExpired.
            val refreshed = authManager.refreshAccessToken()
            if (refreshed != null) RefreshOutcome.Success else RefreshOutcome.SessionExpired
        } catch (e: CancellationException) {
            throw e
        } catch (e: AuthError.SessionExpired) {
            RefreshOutcome.SessionExpired
        } catch (e: Throwable) {
            RefreshOutcome.Transient(e)
        }
    }
}
