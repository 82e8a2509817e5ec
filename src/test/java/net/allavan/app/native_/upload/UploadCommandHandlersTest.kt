/*
 * Checks the list and details commands of UploadCommandHandlers against a queue seeded with one
 * entry per UploadEntryState. Each entry uses its state's wire name as its upload ID and points at
 * the same five-byte segment file. The executor gets a reachability that always reports false and
 * a scheduler that does nothing, so the seeded entries keep their states while the handlers read
 * them.
 */
package net.allavan.app.native_.upload

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadCommandHandlersTest {
    private val dir = ApplicationProvider.getApplicationContext<Context>().filesDir
    /**
     * The executor and the handlers are given this same queue instance, so both read the entries
     * that init inserts.
     */
    private val queue = UploadQueue(File(dir, "upload/upload_queue.json"))
    private val handlers = UploadCommandHandlers(
        UploadExecutor(
            queue,
            object : NetworkReachability { override fun isReachable() = false },
            object : WorkScheduler { override fun enqueue(uploadId: String) = Unit },
            RetryPolicy(),
        ),
        queue,
    )

    /**
     * Runs after the field initializers, so the queue already exists. Every entry gets the same
     * counters, times and error, so only uploadId and state differ between them.
     */
    init {
        File(dir, "Recordings/r1/segments").mkdirs()
        // Five bytes, which the details answer reports as fileSizeBytes 5L.
        File(dir, "Recordings/r1/segments/5.aac").writeText("12345")
        for (state in UploadEntryState.entries) {
            queue.insert(
                UploadQueueEntry(
                    uploadId = state.wire, clientUploadId = null, filePath = "$dir/Recordings/r1/segments/5.aac",
                    metadataJson = "{}", source = "watch", tenantId = "t1", vaultId = "v1", state = state,
                    retryCount = 2, authRetryCount = 1, nextRetryAt = 9_000, createdAt = 1_000,
                    recordingStartedAt = 500, lastError = UploadError("http_503", "busy"), success = null,
                    captureTimezone = "Europe/Berlin",
                ),
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun listed(state: String?): List<Any?> = runBlocking {
        // The answer is a map whose entries list holds one map per queue entry. Only each uploadId
        // is kept, in the order the handler returns them.
        val result = handlers.handle(UploadCommandNames.LIST_UPLOADS, mapOf("state" to state)) as Map<String, Any>
        (result["entries"] as List<Map<String, Any?>>).map { it["uploadId"] }
    }

    @Test
    fun listUploadsFiltersByStateAndItsAliases() {
        val all = UploadEntryState.entries.map { it.wire }
        // A null state lists every entry in the enum's declaration order. An unknown state name
        // falls back to the same full list.
        assertEquals(all, listed(null))
        assertEquals(listOf("pending"), listed("pending"))
        // retry_waiting acts as an alias for failed_recoverable, and completed also takes in
        // failed_permanent.
        assertEquals(listOf("failed_recoverable"), listed("retry_waiting"))
        assertEquals(listOf("completed", "failed_permanent"), listed("completed"))
        assertEquals(all, listed("no_such_state"))
    }

    @Test
    fun getUploadDetailsAnswersWithTheEntryOrNull() = runBlocking {
        assertEquals(
            mapOf(
                "uploadId" to "failed_recoverable", "filename" to "5.aac", "state" to "failed_recoverable",
                "createdAtMs" to 1_000L, "retryCount" to 2, "source" to "watch", "authRetryCount" to 1,
                "recordingStartedAtMs" to 500L, "nextRetryAtMs" to 9_000L, "captureTimezone" to "Europe/Berlin",
                "fileSizeBytes" to 5L, "lastError" to mapOf("code" to "http_503", "message" to "busy"),
                "metadataJSON" to "{}",
            ),
            handlers.handle(UploadCommandNames.GET_UPLOAD_DETAILS, mapOf("uploadId" to "failed_recoverable")),
        )
        // An unknown ID answers null instead of throwing, while a non-string ID is rejected with
        // IllegalArgumentException.
        assertNull(handlers.handle(UploadCommandNames.GET_UPLOAD_DETAILS, mapOf("uploadId" to "unknown")))
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { handlers.handle(UploadCommandNames.GET_UPLOAD_DETAILS, mapOf("uploadId" to 7)) }
        }
        // Makes the runBlocking block yield Unit. Without it the block would yield the exception
        // returned by assertThrows, and JUnit needs a test method that returns nothing.
        Unit
    }
}
