/*
 * Abstracts file deletion as a suspending call returning paths paired with DeleteOutcome values.
 */
package net.allavan.app.wear.ui.list

import net.allavan.app.native_.sweeper.DeleteOutcome

interface WLocalRecordingDeleter {

    suspend fun deleteFiles(paths: List<String>): List<Pair<String, DeleteOutcome>>
}
