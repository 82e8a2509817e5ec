/*
 * Builds one recording's segments folder and checks the snapshot map that
 * RecordingIndexSnapshotEnumerator produces from it. The folder holds an .aac segment with a
 * sidecar, a second one without, and an unrelated text file. The two lambdas given to the
 * enumerator supply upload terminal states keyed by segment start time and the active live session
 * id. The test then checks the snapshot's reliable flag and session id, and that each entry merges
 * file facts, sidecar fields and upload state.
 */
package net.allavan.app.native_.recording.index

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.TransferMetadata
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingIndexSnapshotEnumeratorTest {
    @Test
    fun listsEachSegmentWithItsSidecarFieldsAndUploadTerminal() = runBlocking {
        val paths = PathIsolation(ApplicationProvider.getApplicationContext<Context>().filesDir)
        // This folder sits under recordingsRoot, so entries report paths relative to it, such as
        // rid/segments/1000.aac.
        val dir = paths.segmentsDir("rid").apply { mkdirs() }
        File(dir, "1000.aac").writeBytes(ByteArray(10))
        TransferMetadataSidecar.write(
            File(dir, "1000.meta"),
            TransferMetadata(tenantId = "t1", liveSessionId = "ls", splitReason = "hard_limit", segmentIndex = 0, segmentFinalizedAt = "1970-01-01T00:00:02Z"),
        )
        File(dir, "2000.aac").writeBytes(ByteArray(5))
        // This is not a segment file, so it must not show up among the entries.
        File(dir, "notes.txt").writeText("x")

        // The first lambda marks the segment starting at 2000 with an upload terminal, and the
        // second names the active live session.
        val snapshot = RecordingIndexSnapshotEnumerator(paths.recordingsRoot, { mapOf(2000L to "local_artifact_invalid") }, { "ls" }).enumerate()

        assertEquals(true, snapshot["reliable"])
        assertEquals("ls", snapshot["activeLiveSessionId"])
        // The entries are compared as a set, so their order does not matter. The sidecar's
        // splitReason becomes closeReason, and a finalized time of two seconds past the epoch
        // becomes endedMs 2000. The segment without a sidecar carries no sidecar fields but does
        // carry its upload terminal.
        assertEquals(
            setOf(
                mapOf(
                    "segmentStartedMs" to 1000L, "relativePath" to "rid/segments/1000.aac", "sidecarPresent" to true, "sizeBytes" to 10L,
                    "tenantId" to "t1", "liveSessionId" to "ls", "closeReason" to "hard_limit", "segmentIndex" to 0, "endedMs" to 2000L,
                ),
                mapOf(
                    "segmentStartedMs" to 2000L, "relativePath" to "rid/segments/2000.aac", "sidecarPresent" to false, "sizeBytes" to 5L,
                    "uploadTerminalRaw" to "local_artifact_invalid",
                ),
            ),
            (snapshot["entries"] as List<*>).toSet(),
        )
    }
}
