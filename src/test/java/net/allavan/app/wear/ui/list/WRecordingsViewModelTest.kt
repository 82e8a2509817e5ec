/*
 * Checks how WRecordingsViewModel sums up a Clear all whose results are mixed. It uses a stub
 * deleter that hands back a fixed outcome for each requested path and a scanner over real segment
 * files.
 */
package net.allavan.app.wear.ui.list

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import net.allavan.app.native_.recording.local.LocalRecordingScanner
import net.allavan.app.native_.sweeper.DeleteOutcome
import net.allavan.app.wear.ui.writeSegment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WRecordingsViewModelTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun aFailedDeleteIsReportedAsPartialFailureEvenBesideAKeptActiveSegment() = runBlocking {
        writeSegment(context, "rec-a", "ls-a", 0, "2026-03-02T09:00:00Z", "2026-03-02T09:05:00Z")
        writeSegment(context, "rec-a", "ls-a", 1, "2026-03-02T09:05:00Z", "2026-03-02T09:10:00Z")
        // The sweeper keeps the first file (still being written) and fails on the third.
        val outcomes = listOf(DeleteOutcome.SkippedActive, DeleteOutcome.Deleted, DeleteOutcome.Failed, DeleteOutcome.Deleted)
        val deleter = object : WLocalRecordingDeleter {
            // zip pairs paths with outcomes by position and stops at the shorter list, so the
            // outcomes used depend on how many paths clearAll passes.
            override suspend fun deleteFiles(paths: List<String>) = paths.zip(outcomes)
        }
        // The scanner's queue provider returns no entries, so no segment is seen as queued for
        // upload.
        val viewModel = WRecordingsViewModel(
            ProductionLocalRecordingSource(LocalRecordingScanner(File(context.filesDir, "Recordings"), queueEntriesProvider = { emptyList() })),
            deleter,
            AndroidWRecordingsCopyResolver(context),
        )
        // refresh loads the scanned sessions first, which gives clearAll files to delete.
        viewModel.refresh()
        viewModel.clearAll()
        // Read right after clearAll returns inside runBlocking, so the toast has to be set by
        // then.
        assertEquals("Partly deleted", viewModel.toastController.current.value)
    }
}
