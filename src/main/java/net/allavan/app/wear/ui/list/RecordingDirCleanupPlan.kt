/*
 * Pairs two path lists, segment-level paths and recording directory paths, for one cleanup.
 */
package net.allavan.app.wear.ui.list

data class RecordingDirCleanupPlan(
    val segmentLevelPaths: List<String>,
    val recordingDirPaths: List<String>,
)
