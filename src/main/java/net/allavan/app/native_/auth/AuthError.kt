package net.allavan.app.native_.auth

/**
 * Sealed so that when-expressions over AuthError can be exhaustive; the object cases are
 * singletons.
 */
sealed class AuthError(message: String) : Exception(message) {
    /** Session expired. Re-login required. */
    object SessionExpired : AuthError("session_expired")

    /** Transient refresh failure. */
    class RefreshTransient(message: String) : AuthError(message)

    /** Storing the session failed. */
    object StoreFailed : AuthError("auth_store_failed")
}
