/*
 * Immutable policy reading for one owner scope, with its revision and check time.
 */
package net.allavan.app.native_.recording.retention

data class RetentionPolicySnapshot(
    val scope: OwnerScope,
    val revision: Long,
    val effectiveLocal: Boolean,
    val purgeThrough: Long,
    val checkedAtMs: Long
)
