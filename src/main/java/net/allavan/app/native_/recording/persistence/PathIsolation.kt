/*
 * Derives every on-disk location for a recording from one files root, in the layout
 * filesRoot/Recordings/<recordingId>/ holding manifest.json and a segments directory. Paths are
 * recomputed on each call, and only ensureSegmentsDir creates anything.
 */
package net.allavan.app.native_.recording.persistence

import java.io.File

class PathIsolation(private val filesRoot: File) {

    val recordingsRoot: File
        get() = File(filesRoot, "Recordings")

    fun recordingDir(recordingId: String): File {
        return File(recordingsRoot, recordingId)
    }

    fun segmentsDir(recordingId: String): File {
        return File(recordingDir(recordingId), "segments")
    }

    fun segmentPath(recordingId: String, name: String): File {
        return File(segmentsDir(recordingId), name)
    }

    fun manifestPath(recordingId: String): File {
        return File(recordingDir(recordingId), "manifest.json")
    }

    /**
     * mkdirs also creates missing parents; its boolean result is not checked, and it returns false
     * when the directory already exists.
     */
    fun ensureSegmentsDir(recordingId: String) {
        segmentsDir(recordingId).mkdirs()
    }

    fun listRecordingDirs(): List<File> {
        if (!recordingsRoot.isDirectory) return emptyList()
        // listFiles returns null on an I/O error, which is turned into an empty list.
        return recordingsRoot.listFiles { f -> f.isDirectory }?.toList() ?: emptyList()
    }

    /**
     * The result is relative to recordingDir, so relativePath("1.aac") names the same file as
     * segmentPath(id, "1.aac").
     */
    fun relativePath(name: String): String {
        return "segments/$name"
    }
}
