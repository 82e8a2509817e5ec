package net.allavan.app.native_.link.session

/**
 * Result of a best-effort proactive session refresh. It only answers "is my session still valid?";
 * the watch itself enforces nothing.
 */
sealed interface RefreshOutcome {
    /** The refresh succeeded; the session remains active. */
    data object Renewed : RefreshOutcome

    /** The network round-trip failed (offline, timeout, transport error). */
    data object NetworkFailure : RefreshOutcome

    /**
     * The session was revoked. Access is lost; the watch moves to the Revoked grace state.
     */
    data object Revoked : RefreshOutcome
}
