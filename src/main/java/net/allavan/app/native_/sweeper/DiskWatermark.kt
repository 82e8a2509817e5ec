package net.allavan.app.native_.sweeper

/**
 * A free-byte reading plus the tier it maps to.
 */
data class DiskWatermark(
    val freeBytes: Long,
    val tier: DiskTier,
)
