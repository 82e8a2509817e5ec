/*
 * Counts from one scan batch, plus flags for scan completion and policy availability.
 */
package net.allavan.app.native_.recording.retention

data class RetentionScanBatchResult(
    val evaluated: Int,
    val purged: Int,
    val retained: Int,
    val pending: Int,
    val blocked: Int,
    val scanCompleted: Boolean,
    val policyAvailable: Boolean
)
