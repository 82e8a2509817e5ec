package net.allavan.app.native_.link.session

import net.allavan.app.native_.link.store.KLinkStore

/**
 * The watch-side session state machine. The watch never enforces session validity; it only reflects
 * what the [refresher] reports.
 *
 * - [onRefreshTick] asks the [refresher] whether the session is still valid; a [RefreshOutcome.Revoked]
 *   answer moves an active session to [WatchSessionState.Revoked], stamped with [clock].
 * - [onGracePeriodTick] wipes the local recordings ([onWipeRecordings]) and clears the link identity
 *   once [GRACE_PERIOD_MILLIS] has passed since revocation, moving to [WatchSessionState.Wiped].
 *
 * Every transition is persisted to [sessionStore]. The epoch is bumped on pairing so that the results of
 * refreshes or wipes started before a re-pair are discarded.
 */
class WatchSessionMachine(
    private val refresher: SessionRefresher,
    private val kLinkStore: KLinkStore,
    private val sessionStore: WatchSessionStore,
    private val peerIdProvider: () -> String,
    private val clock: () -> Long,
    private val onWipeRecordings: suspend () -> Unit,
) {
    /**
     * Guards state, epoch and wipeInFlight; every read-then-write of them holds it.
     */
    private val lock = Any()
    private var epoch: Long = 0L
    private var wipeInFlight: Boolean = false

    var state: WatchSessionState = sessionStore.read() ?: WatchSessionState.Unpaired
        get() = synchronized(lock) { field }
        private set(value) {
            synchronized(lock) { field = value }
        }

    /**
     * Caller must hold lock. The store is written only on a real change, so a refresh that keeps
     * Active costs no write.
     */
    private fun transitionToLocked(next: WatchSessionState): WatchSessionState {
        if (next != state) {
            state = next
            sessionStore.write(next)
        }
        return state
    }

    /**
     * Pairing succeeded: the session is ACTIVE. Bumps the epoch so that in-flight refresh and wipe
     * results are discarded. Nothing is persisted if the session is already Active.
     */
    fun onPairingSucceeded(): WatchSessionState =
        synchronized(lock) {
            // Bumped even when already Active, so a refresh or wipe started before this pairing is
            // still discarded.
            epoch++
            transitionToLocked(WatchSessionState.SessionActive)
        }

    /**
     * A proactive-refresh ping fired. Only an ACTIVE session is refreshed; any other state is returned
     * untouched (so the grace clock of a Revoked session is never reset). A [RefreshOutcome.Revoked]
     * answer transitions ACTIVE -> Revoked(now); [RefreshOutcome.Renewed] and
     * [RefreshOutcome.NetworkFailure] keep the session active. The outcome is dropped if the watch was
     * re-paired while the refresh ran.
     */
    suspend fun onRefreshTick(): WatchSessionState {
        val tickEpoch = synchronized(lock) {
            if (state !is WatchSessionState.SessionActive) {
                return state
            }
            epoch
        }
        // Runs outside the lock because it suspends; the epoch snapshot above detects a re-pair in
        // the meantime.
        val outcome = refresher.refresh()
        return synchronized(lock) {
            if (epoch != tickEpoch) {
                return state
            }
            transitionToLocked(
                when (outcome) {
                    // Stamped when the answer arrives, not when the tick started.
                    RefreshOutcome.Revoked -> WatchSessionState.Revoked(clock())
                    RefreshOutcome.Renewed, RefreshOutcome.NetworkFailure -> WatchSessionState.SessionActive
                }
            )
        }
    }

    /**
     * A grace-period tick. Once [GRACE_PERIOD_MILLIS] has elapsed on the client clock since the watch
     * entered REVOKED, the watch wipes the local recordings ([onWipeRecordings]) and clears the link
     * identity ([KLinkStore.clear]), transitioning REVOKED -> [WatchSessionState.Wiped].
     *
     * `wipeInFlight` ensures only one wipe executes at a time. If the watch was re-paired or left the
     * Revoked state during the wipe, the link identity is kept and the current state is returned.
     */
    suspend fun onGracePeriodTick(): WatchSessionState {
        val wipeEpoch = synchronized(lock) {
            val currentState = state
            if (currentState !is WatchSessionState.Revoked) {
                return currentState
            }

            val elapsed = clock() - currentState.revokedAtEpochMillis
            // Strictly after the period: revoked at 1_000, a tick at 604_801_000 still returns
            // Revoked; one millisecond later it wipes.
            if (elapsed <= GRACE_PERIOD_MILLIS) {
                return currentState
            }

            if (wipeInFlight) {
                return currentState
            }

            wipeInFlight = true
            epoch
        }
        try {
            // Recordings are deleted before the re-pair check, so a re-pair during the wipe keeps
            // the link identity but not the recordings.
            onWipeRecordings()
            return synchronized(lock) {
                if (epoch != wipeEpoch) {
                    return state
                }
                val current = state
                if (current !is WatchSessionState.Revoked) {
                    return current
                }
                kLinkStore.clear(peerIdProvider())
                transitionToLocked(WatchSessionState.Wiped)
            }
        } finally {
            // Reset even when the wipe throws, so a later tick retries while the state stays
            // Revoked.
            synchronized(lock) {
                wipeInFlight = false
            }
        }
    }

    /** Time left in the Revoked grace period (never negative), or null when not Revoked. */
    fun remainingGraceMillis(): Long? {
        val current = state
        if (current !is WatchSessionState.Revoked) {
            return null
        }
        // Revoked at 0 with the clock at 100_000_000 leaves 504_800_000; a clock behind
        // revokedAtEpochMillis yields more than a week.
        return (GRACE_PERIOD_MILLIS - (clock() - current.revokedAtEpochMillis)).coerceAtLeast(0L)
    }

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604_800_000 ms.
     */
    companion object {
        /** The Revoked grace period: one week. */
        const val GRACE_PERIOD_MILLIS: Long = 604_800_000L
    }
}
