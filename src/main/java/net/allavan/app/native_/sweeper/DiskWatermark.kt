package net.allavan.app.native_.sweeper

/**
 * A free-byte reading plus the tier it maps to.
 */
internal data class DiskWatermark(
    val freeBytes: Long,
    val tier: DiskTier,
)
