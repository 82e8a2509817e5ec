package net.allavan.app.native_.upload

/** Result of [UploadAuthProvider.refresh]. */
sealed class RefreshOutcome {
    /** A token is available again; the upload may be resent. */
    object Success : RefreshOutcome()

    /** The session is gone; the upload fails permanently. */
    object SessionExpired : RefreshOutcome()

    /** The refresh failed for now; the upload is retried later. */
    class Transient(val cause: Throwable) : RefreshOutcome()
}
