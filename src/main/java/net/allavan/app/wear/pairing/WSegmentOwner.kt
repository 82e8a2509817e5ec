package net.allavan.app.wear.pairing

/**
 * Links a segment to its stamped vault so purges can select by vault.
 */
data class WSegmentOwner(
    val segmentId: String,
    // null = not owned by any vault; never selected for a purge.
    val vaultId: String?,
)
