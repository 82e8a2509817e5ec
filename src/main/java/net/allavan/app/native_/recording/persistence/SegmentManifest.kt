/*
 * Keeps a recording's manifest as one JSON document that is rewritten whole on every change.
 * appendSegment and finalize each load the file, copy it with the change and write it back, so
 * they require create to have run first and throw IllegalArgumentException when the file is
 * absent.
 */
package net.allavan.app.native_.recording.persistence

import java.io.File
import java.time.Instant
import net.allavan.app.native_.recording.model.RecordingSegment
import net.allavan.app.native_.recording.model.RecordingState

/**
 * The recording's manifest.json ([ManifestSchema]): created when the recording starts, each closed
 * segment appended, finalized with the end state. Writes go through `.tmp` + rename.
 */
class SegmentManifest(private val file: File) {

    /**
     * Replaces any manifest already at this path with an empty one in the Recording state.
     */
    fun create(recordingId: String, createdAt: Instant) {
        write(
            ManifestSchema(
                recordingId = recordingId,
                createdAt = createdAt,
                endedAt = null,
                currentState = RecordingState.Recording.wire,
                failureReason = null,
                segments = emptyList(),
                lastWriteAt = createdAt,
            )
        )
    }

    fun appendSegment(segment: RecordingSegment, at: Instant) {
        // The file is read fresh each time, so the new segment goes after whatever list is on
        // disk.
        val current = requireNotNull(load()) { "manifest missing: ${file.path}" }
        write(current.copy(segments = current.segments + segment, lastWriteAt = at))
    }

    fun finalize(state: RecordingState, at: Instant, failureReason: String? = null) {
        val current = requireNotNull(load()) { "manifest missing: ${file.path}" }
        // Segments and createdAt are kept; a null failureReason clears any earlier one.
        write(current.copy(endedAt = at, currentState = state.wire, failureReason = failureReason, lastWriteAt = at))
    }

    /** Null when the manifest does not exist; a corrupt one throws. */
    fun load(): ManifestSchema? {
        if (!file.exists()) return null
        return ManifestSchema.fromJson(file.readText())
    }

    private fun write(manifest: ManifestSchema) {
        file.parentFile?.mkdirs()
        // The temp file sits in the same directory as the manifest, so the rename stays within one
        // directory.
        val tmp = File(file.parent, "${file.name}.tmp")
        tmp.writeText(manifest.toJson())
        // When renameTo refuses to replace an existing file, the old manifest is deleted and the
        // rename is tried once more; a second failure throws IllegalStateException and leaves the
        // temp file in place.
        if (!tmp.renameTo(file)) {
            file.delete()
            check(tmp.renameTo(file)) { "rename failed: ${tmp.path}" }
        }
    }
}
