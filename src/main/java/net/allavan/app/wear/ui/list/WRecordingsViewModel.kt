package net.allavan.app.wear.ui.list

import java.io.File

// For each distinct, now-empty recording directory: the directory itself and its parent's
// manifest.json (if present) go in the first list, the parent directory in the second.
fun pendingEmptyRecordingDirCleanup(paths: List<String>): RecordingDirCleanupPlan {
    // Each path contributes its parent directory; distinct() checks a directory shared by several
    // paths only once.
    val candidates = paths.map { File(it) }.mapNotNull { it.parentFile }.distinct()
    val manifestPaths = mutableListOf<String>()
    val dirs = mutableListOf<String>()
    for (dir in candidates) {
        if (!dir.isDirectory) continue
        // listFiles() returns null on an I/O error; such directories are skipped.
        val entries = dir.listFiles() ?: continue
        if (entries.isNotEmpty()) continue
        val parent = dir.parentFile ?: continue
        val manifest = File(parent, "manifest.json")
        if (manifest.exists()) manifestPaths += manifest.absolutePath
        manifestPaths += dir.absolutePath
        dirs += parent.absolutePath
    }
    return RecordingDirCleanupPlan(manifestPaths, dirs)
}
