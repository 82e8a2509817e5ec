/*
 * Sealed set of retention run kinds: full, one recording by id, or a byte target.
 */
package net.allavan.app.native_.recording.retention

sealed class RetentionMode {
    object Full : RetentionMode()
    data class Incremental(val recordingId: String) : RetentionMode()
    data class PressureRelief(val targetBytes: Long) : RetentionMode()
}
