package net.allavan.app.wear.session

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

internal class WorkManagerTickEnqueuer(private val context: Context) : TickEnqueuer {
    override fun enqueuePeriodic(kind: TickKind, intervalMillis: Long) {
        // WorkManager raises periodic intervals below 15 minutes to 15 minutes.
        val request = PeriodicWorkRequestBuilder<SessionTickWorker>(
            intervalMillis,
            TimeUnit.MILLISECONDS,
        )
            .setInputData(workDataOf(SessionTickWorker.KEY_TICK_KIND to kind.name))
            .build()

        // With KEEP, a changed interval or changed input data does not replace a schedule that
        // already exists. Cancel first to apply it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            uniqueWorkName(kind),
            // KEEP means "if the periodic is already scheduled with the
            // same name, leave it alone." This way every entry to a
            // SessionActive state does not reset the schedule (which
            // would skew timings) but still re-arms after a transition
            // out of Revoked.
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    override fun cancel(kind: TickKind) {
        WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName(kind))
    }

    companion object {
        internal fun uniqueWorkName(kind: TickKind): String {
            // For example, REFRESH becomes "wear.session_tick.refresh". WorkManager persists these
            // names, so they must stay stable.
            return "wear.session_tick.${kind.name.lowercase()}"
        }
    }
}
