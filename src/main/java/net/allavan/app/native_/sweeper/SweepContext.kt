package net.allavan.app.native_.sweeper

/**
 * Read-only per-sweep snapshot handed to every handler: the active
 * segment paths plus when the snapshot was taken.
 */
data class SweepContext(
    /** Paths of segments that are still active. */
    val activeSegmentPaths: Set<String>,
    /** When the snapshot was taken, in milliseconds. */
    val snapshotTakenAtMs: Long,
)
