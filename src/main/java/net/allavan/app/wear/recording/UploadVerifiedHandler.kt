package net.allavan.app.wear.recording

import net.allavan.app.native_.recording.retention.RecordingRetentionCoordinator

/**
 * Upload-verified side effect for a specific uploaded file: notifies the
 * [RecordingRetentionCoordinator] that the file at [filePath] was verified as uploaded.
 */
internal class UploadVerifiedHandler(
    private val coordinator: RecordingRetentionCoordinator,
    private val filePath: String,
) {
    /**
     * The path is fixed at construction, so each uploaded file needs its own handler instance.
     */
    suspend operator fun invoke() {
        coordinator.onUploadVerified(filePath)
    }
}
