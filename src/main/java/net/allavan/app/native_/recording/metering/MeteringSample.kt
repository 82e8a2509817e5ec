package net.allavan.app.native_.recording.metering

/**
 * A metering sample carrying the raw dBFS values ([averagePower], [peakPower]) together with the
 * recording, segment and elapsed time they belong to.
 */
data class MeteringSample(
    val recordingId: String,
    val segmentId: Long,
    val averagePower: Double,
    val peakPower: Double,
    val elapsedMs: Long,
)
