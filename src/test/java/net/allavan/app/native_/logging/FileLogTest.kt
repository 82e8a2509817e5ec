/*
 * Checks the file logging path from two ends. The first test installs a LogDispatcher with only a
 * FileSink, logs one event through AppLog, and parses the single JSON line that lands in
 * allavan.log. The second drives FileSink directly with large events to check size-based rotation
 * and the cap on how many log files are kept.
 */
package net.allavan.app.native_.logging

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileLogTest {
    /**
     * Both tests write here, and the rotation test counts every file in it whose name starts with
     * "allavan".
     */
    private val dir = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "logs")

    @Test
    fun appLogEventsReachTheJsonLinesFile() {
        // A fixed clock makes the "ts" field come out as exactly 1234.
        LogDispatcher.install(LogDispatcher(listOf(FileSink(dir)), clock = { 1234L }))
        // The reason value holds a quote and a newline, so the sink must escape them for the event
        // to stay on one line, and the null field must come back as JSON null.
        AppLog.tag("auth").warn("auth.refresh_failed", mapOf("reason" to "say \"no\"\nnow", "n" to 3, "x" to null))
        val file = File(dir, "allavan.log")
        // The default dispatcher writes on its own thread.
        repeat(250) { if (file.length() == 0L) Thread.sleep(20) }
        // The wait above ends after at most 250 × 20 ms, about 5 s.
        val lines = file.readLines()
        // Exactly one line also shows that the embedded newline did not split the record.
        assertEquals(1, lines.size)
        val json = JSONObject(lines[0])
        assertEquals(1234L, json.getLong("ts"))
        assertEquals("warn", json.getString("level"))
        assertEquals("auth", json.getString("tag"))
        assertEquals("auth.refresh_failed", json.getString("message"))
        assertEquals("say \"no\"\nnow", json.getString("reason"))
        assertEquals(3, json.getInt("n"))
        assertTrue(json.isNull("x"))
    }

    @Test
    fun theFileRotatesPastItsSizeLimitAndKeepsMaxFiles() {
        val sink = FileSink(dir)
        val big = "x".repeat(400_000)
        // Each event is padded with 400 000 bytes, so only two fit under the 1 000 000 byte limit
        // checked below. Twelve events therefore need six files, one more than are kept.
        repeat(12) { sink.write(LogEvent(it.toLong(), LogLevel.INFO, "t", "e$it", mapOf("pad" to big))) }
        val files = dir.listFiles()!!.filter { it.name.startsWith("allavan") }
        // Five files survive, so the oldest rotated file has been dropped.
        assertEquals(5, files.size)
        assertTrue(files.all { it.length() <= 1_000_000 })
        // The live file holds only the last two events, e10 and e11, because a third would push it
        // past the limit.
        assertEquals(listOf("e10", "e11"), File(dir, "allavan.log").readLines().map { JSONObject(it).getString("message") })
    }
}
