/*
 * Checks UploadQueueTerminalProjection.project, which turns queue entries into a map from segment
 * start, taken from the numeric file name, to a terminal error code.
 */
package net.allavan.app.native_.upload

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadQueueTerminalProjectionTest {
    /**
     * Builds an entry whose file name also serves as its upload ID. A null code leaves lastError
     * null.
     */
    private fun entry(file: String, state: UploadEntryState, code: String?) = UploadQueueEntry(
        uploadId = file, clientUploadId = null, filePath = "/r/rid/segments/$file", metadataJson = "{}", source = "app_default",
        tenantId = "t", vaultId = "v", state = state, retryCount = 0, authRetryCount = 0, nextRetryAt = null, createdAt = 0,
        recordingStartedAt = 0, lastError = code?.let { UploadError(it, "m") }, success = null,
    )

    @Test
    fun permanentFailuresWithKnownCodesProjectBySegmentStart() {
        val projected = UploadQueueTerminalProjection.project(
            listOf(
                entry("100.aac", UploadEntryState.FailedPermanent, "recording.upload_rejected_invalid_time"),
                entry("200.aac", UploadEntryState.FailedPermanent, "multipart_build_error"),
                entry("300.aac", UploadEntryState.FailedPermanent, "http_400"),
                entry("400.aac", UploadEntryState.FailedRecoverable, "recording.upload_rejected_no_primary"),
                entry("notes.aac", UploadEntryState.FailedPermanent, "multipart_build_error"),
            ),
        )
        // Only permanent failures with a numeric file name and a known code are kept.
        // multipart_build_error maps to local_artifact_invalid, while http_400 and the recoverable
        // entry are dropped. notes.aac has no start time to use as a key.
        assertEquals(mapOf(100L to "recording.upload_rejected_invalid_time", 200L to "local_artifact_invalid"), projected)
    }
}
