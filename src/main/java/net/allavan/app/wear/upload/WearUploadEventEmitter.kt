package net.allavan.app.wear.upload

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import net.allavan.app.native_.upload.UploadEntryState
import net.allavan.app.native_.upload.UploadEventEmitter
import net.allavan.app.native_.upload.UploadQueueEntry

/**
 * Listens to upload queue events and maps recording-IDs to upload-states
 * for the recordings list UI.
 *
 * The UploadEventEmitter interface emits filePath (not recordingId).
 * filePath follows pattern: ".../{recordingId}/segments/{file}"
 * recordingId is extracted via File.parentFile.parentFile.name.
 */
class WearUploadEventEmitter : UploadEventEmitter {

    /**
     * Entries are only ever added or overwritten, never removed.
     */
    private val _uploadStates = MutableStateFlow<Map<String, UploadEntryState>>(emptyMap())
    /** Map of recordingId -> current upload state. */
    val uploadStates: StateFlow<Map<String, UploadEntryState>> = _uploadStates.asStateFlow()

    private val _queueSummary = MutableStateFlow(WearUploadQueueSummary())
    /** Queue aggregate (total + countsByState) for queue-health surfaces. */
    val queueSummary: StateFlow<WearUploadQueueSummary> = _queueSummary.asStateFlow()

    override fun onStateChanged(entry: UploadQueueEntry) {
        // All segments of a recording share one key, so whichever segment reported last sets the
        // recording's state.
        val rawId = extractRecordingId(entry.filePath)
        // Path does not match the expected layout -> no mapping is set.
        if (rawId != null) {
            // update() reruns the lambda if another callback changed the map meanwhile, so
            // concurrent updates are not lost.
            _uploadStates.update { current ->
                current + (rawId to entry.state)
            }
        }
    }

    override fun onQueueChanged(totalCount: Int, countsByState: Map<UploadEntryState, Int>) {
        // Replaced as a whole on each call; counts are not merged with earlier ones.
        _queueSummary.value = WearUploadQueueSummary(
            totalCount = totalCount,
            countsByState = countsByState,
        )
    }

    override fun onCompleted(uploadId: String, recordingId: String?, artifactId: String?) {
        // If non-null, mark the recording as completed.
        if (recordingId != null) {
            // This overwrites any segment state, and a later onStateChanged for the same recording
            // can overwrite Completed again.
            _uploadStates.update { current ->
                current + (recordingId to UploadEntryState.Completed)
            }
        }
    }

    /**
     * A failure changes nothing here; the map shows it only if it arrives through onStateChanged.
     */
    override fun onFailed(uploadId: String, errorCode: String, errorMessage: String) {
        // Keep current state
    }

    /**
     * Expected layout: {recordingId}/segments/{file}
     *   - parentFile       = .../segments
     *   - parentFile.name  = "segments"           (hardcoded check)
     *   - grandparent.name = recordingId          (non-empty check)
     * On mismatch: null -> caller skips the update.
     */
    private fun extractRecordingId(filePath: String): String? {
        // Example: "/data/abc/segments/0.m4a" gives "abc".
        val file = File(filePath)
        // .../{recordingId}/segments/{file}
        //   .parentFile = .../{recordingId}/segments
        //   .parentFile = .../{recordingId}
        //   .name       = recordingId
        val segmentsDir = file.parentFile ?: return null
        // Example: "/data/abc/0.m4a" has parent "abc", so null.
        if (segmentsDir.name != "segments") return null
        val recordingDir = segmentsDir.parentFile ?: return null
        val candidateId = recordingDir.name
        // For "/segments/0.m4a" the grandparent is the root, whose name is empty, so null.
        return if (candidateId.isNotEmpty()) candidateId else null
    }
}
