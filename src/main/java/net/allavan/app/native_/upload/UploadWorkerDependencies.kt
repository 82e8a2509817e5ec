/*
 * Holds process-wide references to the collaborators that UploadWorker needs, because WorkManager
 * builds a worker from only a context and its parameters. Each field is volatile, so a value set
 * on one thread is visible to worker threads.
 */
package net.allavan.app.native_.upload

import net.allavan.app.native_.recording.retention.SegmentRetentionScanner

object UploadWorkerDependencies {
    @Volatile var executor: UploadExecutor? = null
    @Volatile var authProvider: UploadAuthProvider? = null
    @Volatile var httpClient: UploadHttpClient? = null
    @Volatile var multipartBuilder: MultipartBuilderFacade? = null
    @Volatile var retryPolicy: RetryPolicy? = null
    @Volatile var retentionScanner: SegmentRetentionScanner? = null
    @Volatile var baseUrl: String? = null
    @Volatile var queue: UploadQueue? = null
    @Volatile var currentIdentityProvider: (() -> Pair<String?, String?>?)? = null

    /**
     * When this is null, UploadWorker treats the gate as open.
     */
    @Volatile var uploadGate: (() -> Boolean)? = null

    /**
     * Checks seven required fields. retentionScanner, currentIdentityProvider and uploadGate may
     * stay null.
     */
    fun isReady(): Boolean =
        executor != null
            && authProvider != null
            && httpClient != null
            && multipartBuilder != null
            && retryPolicy != null
            && baseUrl != null
            && queue != null
}
