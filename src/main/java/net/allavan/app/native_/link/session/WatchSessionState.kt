package net.allavan.app.native_.link.session

/**
 * The watch's session lifecycle, persisted through [WatchSessionStore]. This is client-side UX state
 * only: the watch never authors session validity or enforces on it.
 *
 * Transitions (implemented by [WatchSessionMachine]):
 * ```
 * any state --pairing succeeded--> SessionActive
 * SessionActive --refresh ping: revoked--> Revoked(revokedAtEpochMillis)
 * SessionActive --refresh ping: renewed / network failure--> SessionActive
 * Revoked --grace period (1 week) elapses--> Wiped (recordings wiped + link identity cleared)
 * ```
 */
sealed interface WatchSessionState {
    /** Never paired. */
    data object Unpaired : WatchSessionState

    /** Paired and the session is believed valid. */
    data object SessionActive : WatchSessionState

    /**
     * The session was revoked. The local recordings are not yet deleted; they are wiped once the
     * grace period has elapsed since [revokedAtEpochMillis].
     *
     * @param revokedAtEpochMillis client-clock epoch time the watch entered this state; the
     * grace period keys off it via `WatchSessionMachine.remainingGraceMillis`.
     */
    data class Revoked(val revokedAtEpochMillis: Long) : WatchSessionState

    /**
     * The Revoked grace period elapsed: the local recordings were wiped and the link identity cleared.
     */
    data object Wiped : WatchSessionState
}
