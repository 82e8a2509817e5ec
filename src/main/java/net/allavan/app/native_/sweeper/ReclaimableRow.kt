package net.allavan.app.native_.sweeper

/** Snapshot of the reclaimable pool for one category. */
data class ReclaimableRow(
    val category: String,
    val reason: String,
    val reclaimableBytes: Long,
    val itemCount: Int,
) {
    /**
     * Keys mirror the property names; category and reason match ClearCategoryResult's keys.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "category" to category,
        "reason" to reason,
        "reclaimableBytes" to reclaimableBytes,
        "itemCount" to itemCount,
    )
}
