/*
 * Runs QaUiTestRecordingScenario on virtual time with fake ports that write real marker files
 * through QaMarkerFile. The fakes record each marker's status in order. The tests check that
 * sequence, the time spent, the JSON left on disk, and the error code and recording id when start
 * or stop fails. A last test checks QaPcmSampling's frame length from a buffer size.
 */
package net.allavan.app.native_.recording.qa

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import net.allavan.app.native_.qamode.QaLaunchGate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QaUiTestRecordingScenarioTest {
    /**
     * Markers live in a folder under the external files dir, one <runId>.json per run.
     */
    private val dir = QaMarkerFile.markerDir(ApplicationProvider.getApplicationContext<Context>().getExternalFilesDir(null)!!)

    /** Ports as the app would hand them in: markers go through QaMarkerFile. */
    private class Ports(private val scope: TestScope, private val dir: File, private val failStart: Boolean = false,
                        private val failStop: Boolean = false) : QaScenarioPorts {
        var polls = 0
        val statuses = mutableListOf<String>()
        // Reading the test scheduler ties the marker's timestamps to virtual time.
        override fun nowMs() = scope.testScheduler.currentTime
        // False on the first two polls and true on the third.
        override fun preconditionsReady() = ++polls > 2
        // A failing start throws before any recording id exists.
        override suspend fun startRecording() = if (failStart) error("no mic") else "rec-1"
        override suspend fun stopRecording(recordingId: String) { if (failStop) error("stuck") }
        // These fixed lists are what the scenario copies into the marker's segments and events.
        override fun collectedSegments() = listOf(QaSegment(1_700_000_000_000, 2048, null))
        override fun collectedEvents() = listOf(QaEvent(QaEventNames.FIRST_NEW_BUFFER, 1.5))
        // Statuses are recorded before the file is written, so the list shows the order of marker
        // writes.
        override fun writeMarker(marker: QaScenarioMarker) { statuses += marker.status; QaMarkerFile.write(marker, dir) }
    }

    private fun marker(runId: String) = JSONObject(File(dir, "$runId.json").readText())

    @Test
    fun theScenarioRecordsForAutostopAndLeavesACompletedMarker() = runTest {
        val ports = Ports(this, dir)
        QaUiTestRecordingScenario(ports).run(QaLaunchGate.QaScenarioConfig("run-1", 5_000))
        // One marker is written when recording begins and another when the run completes.
        assertEquals(listOf("recording", "completed"), ports.statuses)
        // Two 100 ms precondition polls, then the autostop wait.
        assertEquals(5_200L, testScheduler.currentTime)
        val json = marker("run-1")
        assertEquals("completed", json.getString("status"))
        assertEquals("rec-1", json.getString("recording_id"))
        // The end time equals the virtual clock when the run finishes, because nowMs reads the
        // scheduler.
        assertEquals(5_200L, json.getLong("ended_at_ms"))
        assertEquals(2048L, json.getJSONArray("segments").getJSONObject(0).getLong("size_bytes"))
        // The event constant is written under the name "first_new_buffer".
        assertEquals("first_new_buffer", json.getJSONArray("events").getJSONObject(0).getString("name"))
        // The write leaves no run-1.json.tmp behind.
        assertFalse(File(dir, "run-1.json.tmp").exists())
    }

    @Test
    fun aFailedStartOrStopLeavesAFailedMarkerWithItsCode() = runTest {
        val start = Ports(this, dir, failStart = true)
        QaUiTestRecordingScenario(start).run(QaLaunchGate.QaScenarioConfig("run-a", 1_000))
        // A failed start writes only the failed marker, and it carries no recording id.
        assertEquals(listOf("failed"), start.statuses)
        assertEquals("start_failed", marker("run-a").getString("error_code"))
        assertFalse(marker("run-a").has("recording_id"))
        val stop = Ports(this, dir, failStop = true)
        QaUiTestRecordingScenario(stop).run(QaLaunchGate.QaScenarioConfig("run-b", 1_000))
        // A failed stop comes after the recording marker, and its failed marker keeps the
        // recording id.
        assertEquals(listOf("recording", "failed"), stop.statuses)
        assertEquals("stop_failed", marker("run-b").getString("error_code"))
        assertEquals("rec-1", marker("run-b").getString("recording_id"))
    }

    @Test
    fun aBufferSizeInBytesGivesTheDurationOfItsSamples() {
        // 640 bytes of 16-bit PCM at 16 kHz are 320 samples: 20 ms.
        assertEquals(20, QaPcmSampling.nominalFrameMs(sampleRate = 16_000, minBufferSizeBytes = 640))
    }
}
