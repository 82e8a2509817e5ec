package net.allavan.app.wear.session

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import net.allavan.app.native_.link.session.WatchSessionMachine
import net.allavan.app.native_.link.session.WatchSessionState
import net.allavan.app.native_.logging.AppLog

/**
 * Worker run by WorkManager every [SessionTickScheduler.REFRESH_INTERVAL_MILLIS]
 * while paired (`SessionActive`), every [SessionTickScheduler.GRACE_INTERVAL_MILLIS]
 * while in grace (`Revoked`), and reconciled to a no-op outside
 * `SessionActive`/`Revoked` via [SessionTickScheduler].
 */
internal class SessionTickWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    private val log = AppLog.tag("wear.session_tick_worker")
    companion object {
        const val KEY_TICK_KIND = "tick_kind"
    }

    override suspend fun doWork(): Result {
        // valueOf throws on an unknown name. The runCatching turns that, and a missing key, into
        // null.
        val tickKind = inputData.getString(KEY_TICK_KIND)
            ?.let { runCatching { TickKind.valueOf(it) }.getOrNull() }
        if (tickKind == null) {
            log.error(
                "wear.session_tick_bad_input",
                mapOf("raw" to inputData.getString(KEY_TICK_KIND)),
            )
            // The input data is the same on every retry, so a bad kind would fail the same way
            // again. Failure is returned rather than retry.
            return Result.failure()
        }

        // The machine is process-wide through the holder. The enqueuer and scheduler are rebuilt
        // on every run.
        val machine = WatchSessionMachineHolder.get(applicationContext)
        val enqueuer = WorkManagerTickEnqueuer(applicationContext)
        val scheduler = SessionTickScheduler(enqueuer)

        // An exception from either the tick or the reconcile becomes a retry. Only the class name
        // of the new state is logged.
        return runCatching { executeSessionTick(tickKind, machine, scheduler) }
            .fold(
                onSuccess = { newState ->
                    log.info(
                        "wear.session_tick_executed",
                        mapOf("kind" to tickKind.name, "new_state" to newState::class.java.simpleName),
                    )
                    Result.success()
                },
                onFailure = { err ->
                    // Retry with WorkManager's default exponential
                    // backoff.
                    log.warn(
                        "wear.session_tick_failed",
                        mapOf("kind" to tickKind.name, "error" to err.toString()),
                    )
                    Result.retry()
                },
            )
    }
}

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
