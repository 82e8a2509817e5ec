/*
 * Lists the possible results of evaluating one file for retention.
 */
package net.allavan.app.native_.recording.retention

enum class FileEvaluationOutcome {
    RETAINED,
    PURGED,
    PURGE_PENDING_RETRY,
    PROCESSING,
    WAIT_POLICY,
    BLOCKED,
    UNRESOLVED,
    OUT_OF_SCOPE,
}
