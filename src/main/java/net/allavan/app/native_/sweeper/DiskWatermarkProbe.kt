package net.allavan.app.native_.sweeper

/**
 * Free-space probe + tier mapping. It consults the injected config
 * thresholds and returns a [DiskWatermark], or `null` when the provider
 * cannot read free space.
 *
 * @param config threshold source.
 * @param freeBytesProvider reports currently free bytes, or `null`.
 */
class DiskWatermarkProbe(
    private val config: DiskWatermarkConfig,
    private val freeBytesProvider: () -> Long?,
) {
    /** Returns the current watermark, or `null` when free space is unknown. */
    fun read(): DiskWatermark? {
        val freeBytes = freeBytesProvider() ?: return null
        // Order matters: with a positive margin the block threshold is the smaller one, so it is
        // tested first.
        val tier = when {
            // Inclusive: exactly 512,000,000 free bytes under the fallback maps to Blocked.
            freeBytes <= config.blockThresholdBytes -> DiskTier.Blocked
            freeBytes <= config.warningThresholdBytes -> DiskTier.Warning
            else -> DiskTier.Normal
        }
        return DiskWatermark(freeBytes = freeBytes, tier = tier)
    }
}
