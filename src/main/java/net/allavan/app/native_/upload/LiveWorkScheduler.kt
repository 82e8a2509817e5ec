package net.allavan.app.native_.upload

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import net.allavan.app.wear.upload.WNetworkClassifier
import net.allavan.app.wear.upload.WUploadDecision
import net.allavan.app.wear.upload.WUploadPreferences
import net.allavan.app.wear.upload.WUploadTriggerPolicy

/**
 * [WorkScheduler] on WorkManager: one unique [UploadWorker] per upload id. An id enqueued again
 * replaces its pending work, so a drain resends at once and under the network rule of the moment:
 * any network, or an unmetered one while low-data mode holds uploads back from a cellular-only one.
 */
class LiveWorkScheduler(
    private val context: Context,
    private val userPreferences: WUploadPreferences,
    private val networkClassifier: WNetworkClassifier,
) : WorkScheduler {
    override fun enqueue(uploadId: String) {
        val decision = WUploadTriggerPolicy.decide(
            userPreferences.lowDataModeEnabled,
            networkClassifier.isCellularOnly(),
            false,
        )
        val networkType = if (decision == WUploadDecision.Proceed) NetworkType.CONNECTED else NetworkType.UNMETERED
        val request = OneTimeWorkRequestBuilder<UploadWorker>()
            .setInputData(workDataOf(KEY_UPLOAD_ID to uploadId))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(networkType).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("upload.$uploadId", ExistingWorkPolicy.REPLACE, request)
    }
}
