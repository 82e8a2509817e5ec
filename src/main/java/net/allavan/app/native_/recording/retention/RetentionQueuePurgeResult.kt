/*
 * Purge outcome that groups queue ids into removed, no-op and persist-failed sets.
 */
package net.allavan.app.native_.recording.retention

data class RetentionQueuePurgeResult(
    val removed: Set<String>,
    val noop: Set<String>,
    val persistFailed: Set<String>
)
