/*
 * Deletes the session behind a confirmed row through the view-model.
 */
package net.allavan.app.wear.ui.list

internal suspend fun deleteRecordingFromRow(viewModel: WRecordingsViewModel, target: WRecordingsConfirmTarget.Row) {
    viewModel.delete(target.row.recordingId)
}
