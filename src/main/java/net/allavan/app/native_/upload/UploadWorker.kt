/*
 * A WorkManager job that runs one upload attempt for the queue entry named in its input data. It
 * reads its collaborators from the UploadWorkerDependencies singleton, so that object must be
 * filled before the job runs. It then builds an UploadAttempt and maps the attempt's outcome to a
 * WorkManager success, retry or failure. Missing input or missing setup fails the job. A vanished
 * entry or a closed gate ends the job as a success, so no retry is scheduled.
 */
package net.allavan.app.native_.upload

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

const val KEY_UPLOAD_ID = "uploadId"

private const val TAG = "UploadWorker"

class UploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val uploadId = inputData.getString(KEY_UPLOAD_ID)
        if (uploadId == null) {
            Log.e(TAG, "doWork: inputData 中无 uploadId，任务无法执行")
            return Result.failure()
        }

        if (!UploadWorkerDependencies.isReady()) {
            Log.e(TAG, "doWork: UploadWorkerDependencies 未初始化，uploadId=$uploadId")
            return Result.failure()
        }

        // These non-null assertions rely on the isReady check above. retentionScanner is optional,
        // and UploadAttempt receives it even when it is null.
        val executor = UploadWorkerDependencies.executor!!
        val authProvider = UploadWorkerDependencies.authProvider!!
        val httpClient = UploadWorkerDependencies.httpClient!!
        val multipartBuilder = UploadWorkerDependencies.multipartBuilder!!
        val retryPolicy = UploadWorkerDependencies.retryPolicy!!
        val scanner = UploadWorkerDependencies.retentionScanner
        val baseUrl = UploadWorkerDependencies.baseUrl!!

        val queue = UploadWorkerDependencies.queue
        if (queue == null) {
            Log.e(TAG, "doWork: UploadWorkerDependencies.queue 未设置，uploadId=$uploadId")
            return Result.failure()
        }
        val entry = queue.byId(uploadId)
        // A missing entry returns success rather than failure, so WorkManager does not retry it or
        // report an error.
        if (entry == null) {
            Log.w(TAG, "doWork: 队列中找不到 uploadId=$uploadId（已被删除或已完成），跳过")
            return Result.success()
        }

        // A closed gate ends this run without consuming the retry budget.
        val gate = UploadWorkerDependencies.uploadGate
        if (gate != null && !gate()) {
            Log.i(TAG, "doWork: uploadGate 拦下本次尝试，uploadId=$uploadId（不消费重试预算）")
            return Result.success()
        }

        val attempt = UploadAttempt(
            entry = entry,
            baseUrl = baseUrl,
            authProvider = authProvider,
            httpClient = httpClient,
            multipartBuilder = multipartBuilder,
            retryPolicy = retryPolicy,
            retentionScanner = scanner,
            executor = executor,
            currentIdentityProvider = UploadWorkerDependencies.currentIdentityProvider,
        )

        // On Retryable, WorkManager's own backoff decides when the next attempt runs. On
        // Permanent, failure ends this work request for good.
        return when (val outcome = attempt.execute()) {
            is AttemptOutcome.Succeeded -> {
                Log.i(TAG, "doWork: 上传成功 uploadId=$uploadId")
                Result.success()
            }
            is AttemptOutcome.Retryable -> {
                Log.w(TAG, "doWork: 上传可恢复失败，交 WorkManager 重试 uploadId=$uploadId, error=${outcome.errorCode}")
                Result.retry()
            }
            is AttemptOutcome.Permanent -> {
                Log.w(TAG, "doWork: 上传永久失败 uploadId=$uploadId, error=${outcome.errorCode}")
                Result.failure()
            }
        }
    }
}
