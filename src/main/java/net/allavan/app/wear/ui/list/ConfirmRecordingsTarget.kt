/*
 * Runs the pending confirmation through the view-model, deleting either one session or every
 * listed session.
 */
package net.allavan.app.wear.ui.list

internal suspend fun confirmRecordingsTarget(target: WRecordingsConfirmTarget?, viewModel: WRecordingsViewModel) {
    when (target) {
        is WRecordingsConfirmTarget.Row -> viewModel.delete(target.row.recordingId)
        is WRecordingsConfirmTarget.ClearAll -> viewModel.clearAll()
        // With no pending target, confirming does nothing.
        null -> Unit
    }
}
