package net.allavan.app.wear.session

import net.allavan.app.native_.link.session.WatchSessionState

/**
 * Reconciles `WatchSessionMachine` state with WorkManager scheduling
 * through a [TickEnqueuer].
 */
internal class SessionTickScheduler(private val enqueuer: TickEnqueuer) {
    /** Apply [state] to WorkManager. Idempotent. */
    fun reconcile(state: WatchSessionState) {
        // Each branch both arms one tick and cancels the other, so calling this again with the
        // same state leaves the same schedule.
        when (state) {
            is WatchSessionState.SessionActive -> {
                enqueuer.enqueuePeriodic(TickKind.REFRESH, REFRESH_INTERVAL_MILLIS)
                // Watch is healthy: no grace ticks needed.
                enqueuer.cancel(TickKind.GRACE)
            }
            is WatchSessionState.Revoked -> {
                // Refresh ticks would just keep retrying a known-dead
                // session; the grace window is what the watch cares
                // about now. Cancelling Refresh means the next
                // transition back to SessionActive is what re-arms it.
                enqueuer.cancel(TickKind.REFRESH)
                enqueuer.enqueuePeriodic(TickKind.GRACE, GRACE_INTERVAL_MILLIS)
            }
            // Outside SessionActive and Revoked no tick should run, so both are cancelled. A tick
            // that is already running still reconciles afterwards and ends up here.
            WatchSessionState.Unpaired, WatchSessionState.Wiped -> {
                enqueuer.cancel(TickKind.REFRESH)
                enqueuer.cancel(TickKind.GRACE)
            }
        }
    }

    /**
     * 15 × 60 × 1000 = 900,000 ms, and 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    companion object {
        // WorkManager's minimum periodic interval.
        const val REFRESH_INTERVAL_MILLIS: Long = 15L * 60L * 1000L

        // Grace ticks run once a day.
        const val GRACE_INTERVAL_MILLIS: Long = 24L * 60L * 60L * 1000L
    }
}
