/*
 * Wraps upload-queue purging as a callable object the retention coordinator can hold.
 */
package net.allavan.app.wear.recording

import net.allavan.app.native_.recording.retention.RetentionQueuePurgeResult
import net.allavan.app.native_.upload.UploadExecutor

/** Purge function for [net.allavan.app.native_.recording.retention.RecordingRetentionCoordinator]; delegates to [UploadExecutor.purgeVerifiedCompletedForRetention]. */
internal class RetentionPurgeFunction(private val uploadExecutor: UploadExecutor) {
    /**
     * Runs synchronously on the caller's thread; the ids and the executor's result pass through
     * unchanged.
     */
    operator fun invoke(terminalRecordingIds: Set<String>): RetentionQueuePurgeResult =
        uploadExecutor.purgeVerifiedCompletedForRetention(terminalRecordingIds)
}
