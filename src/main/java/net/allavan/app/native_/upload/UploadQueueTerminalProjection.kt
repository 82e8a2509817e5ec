/*
 * Maps permanently failed upload queue entries to a terminal status, keyed by the recording's
 * epoch-millisecond timestamp parsed from the file name. project walks the entries in order and
 * asks terminalRawFor for a status. That status is either a known business rejection code passed
 * through unchanged or, for local build errors, the single LOCAL_ARTIFACT_INVALID value. Entries
 * with any other state or code, or with a file name that yields no timestamp, are skipped.
 */
package net.allavan.app.native_.upload

import java.io.File
import net.allavan.app.native_.recording.persistence.RecordingFilename

object UploadQueueTerminalProjection {

    const val LOCAL_ARTIFACT_INVALID = "local_artifact_invalid"

    val BUSINESS_REJECTION_CODES = setOf(
        "recording.upload_rejected_invalid_time",
        "recording.upload_rejected_no_primary",
        "recording.upload_rejected_not_primary",
        "recording.upload_rejected_out_of_primary_window",
    )

    val LOCAL_ARTIFACT_INVALID_CODES = setOf(
        "multipart_build_error",
    )

    fun project(entries: List<UploadQueueEntry>): Map<Long, String> {
        val result = LinkedHashMap<Long, String>()
        for (entry in entries) {
            val terminalRaw = terminalRawFor(entry) ?: continue
            val filename = File(entry.filePath).name
            val timestamp = RecordingFilename.epochMillisOf(filename) ?: continue
            // If two entries share a timestamp, the later entry's status wins. The LinkedHashMap
            // keeps the key at the position where it was first inserted.
            result[timestamp] = terminalRaw
        }
        return result
    }

    private fun terminalRawFor(entry: UploadQueueEntry): String? {
        if (entry.state != UploadEntryState.FailedPermanent) return null
        val code = entry.lastError?.code ?: return null
        if (code in BUSINESS_REJECTION_CODES) return code
        if (code in LOCAL_ARTIFACT_INVALID_CODES) return LOCAL_ARTIFACT_INVALID
        return null
    }
}
