/*
 * Holds reclaimed bytes and per-outcome delete counts for one cleanup category, and turns them
 * into a string-keyed map.
 */
package net.allavan.app.native_.sweeper

/** Internal result of clearing one category (outcome → count tally). */
data class ClearCategoryResult(
    val category: String,
    val reason: String,
    val reclaimedBytes: Long,
    val deleted: Int,
    val skippedActive: Int,
    val ioUncertain: Int,
    val failed: Int,
) {
    /**
     * Each count key equals the wire name of its DeleteOutcome; there is no key for notFound.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "category" to category,
        "reason" to reason,
        "reclaimedBytes" to reclaimedBytes,
        "deleted" to deleted,
        "skippedActive" to skippedActive,
        "ioUncertain" to ioUncertain,
        "failed" to failed,
    )
}
