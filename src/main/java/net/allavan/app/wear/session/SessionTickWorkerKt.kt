@file:JvmName("SessionTickWorkerKt")

package net.allavan.app.wear.session

import net.allavan.app.native_.link.session.WatchSessionMachine
import net.allavan.app.native_.link.session.WatchSessionState

/**
 * Tick executor used by [SessionTickWorker]: runs the tick on the
 * machine, then reconciles the schedule with the resulting state.
 */
internal suspend fun executeSessionTick(
    kind: TickKind,
    machine: WatchSessionMachine,
    scheduler: SessionTickScheduler,
): WatchSessionState {
    // This when covers every TickKind, so a new kind needs its own branch here.
    val newState = when (kind) {
        TickKind.REFRESH -> machine.onRefreshTick()
        TickKind.GRACE -> machine.onGracePeriodTick()
    }
    // Always reconcile after a tick — the machine may have just
    // transitioned SessionActive → Revoked, and we need to swap which
    // ticker is armed.
    scheduler.reconcile(newState)
    // The worker uses the returned state only for its log line.
    return newState
}
