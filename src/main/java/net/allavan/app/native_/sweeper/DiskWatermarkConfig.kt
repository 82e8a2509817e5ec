package net.allavan.app.native_.sweeper

/**
 * Low-disk watermark thresholds, derived into byte values from the
 * configured knobs.
 *
 * @param baselineMB the fixed free-space floor, in MB (decimal).
 * @param recSpacePerMinKB the per-recording-minute margin, in KB (decimal).
 * @param retainedTtlDays the retained-file TTL, in days.
 */
data class DiskWatermarkConfig(
    val baselineMB: Long,
    val recSpacePerMinKB: Long,
    val retainedTtlDays: Long,
) {
    /**
     * Decimal units: 1 MB is 1,000,000 bytes, so 500 MB gives 500,000,000.
     */
    val baselineBytes: Long get() = baselineMB * 1_000_000L
    /**
     * 1 KB is 1,000 bytes; with the fallback, block = 500,000,000 + 400,000 × 30 = 512,000,000 and
     * warning = 524,000,000.
     */
    val recSpacePerMinBytes: Long get() = recSpacePerMinKB * 1_000L

    /** Baseline plus 30 recording minutes of margin. */
    val blockThresholdBytes: Long get() = baselineBytes + recSpacePerMinBytes * 30L

    /** Baseline plus 60 recording minutes of margin. */
    val warningThresholdBytes: Long get() = baselineBytes + recSpacePerMinBytes * 60L

    /**
     * Threshold getters recompute on each access; retainedTtlDays takes no part in them.
     */
    companion object {
        const val BASELINE_MB_META_KEY = "AllavanIphoneDiskBaselineMB"
        const val REC_SPACE_PER_MIN_KB_META_KEY = "AllavanIphoneDiskRecSpacePerMinKB"
        const val RETAINED_TTL_DAYS_META_KEY = "AllavanIphoneCleanupRetainedTtlDays"

        /** The compiled-in production watermark. */
        val productionFallback: DiskWatermarkConfig = DiskWatermarkConfig(
            baselineMB = 500,
            recSpacePerMinKB = 400,
            retainedTtlDays = 3,
        )
    }
}
