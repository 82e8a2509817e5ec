package net.allavan.app.native_.recording.metering

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Pure dBFS level math for a mic-level meter. The recorder feeds it PCM16 buffers and gets back a
 * reading at most once per [throttleMs], measured on [clock].
 */
class MeteringComputer(
    private val throttleMs: Long = 150L,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Volatile so a thread other than the one calling feed sees the latest value. It holds
    // FLOOR_DBFS until the first reading.
    @Volatile var lastAveragePowerDbfs: Double = FLOOR_DBFS
        private set

    // -1 means nothing has been emitted yet, so the first non-empty buffer always yields a
    // reading.
    private var lastEmitMs: Long = -1L

    /**
     * Computes the average/peak dBFS over the first [len] samples of [buffer]. Returns a reading
     * when it has not been throttled, else `null`; [lastAveragePowerDbfs] only updates when a
     * reading is returned.
     */
    fun feed(buffer: ShortArray, len: Int): MeteringReading? {
        // Returning here avoids 0/0 in the mean, and an empty buffer does not use up the throttle
        // window.
        if (len <= 0) return null
        val now = clock()
        // With throttleMs 150 and a last emit at 1000, a feed at 1149 returns null and one at 1150
        // emits.
        if (lastEmitMs >= 0L && now - lastEmitMs < throttleMs) {
            return null
        }
        val average = computeAverageDbfs(buffer, len)
        val peak = computePeakDbfs(buffer, len)
        lastAveragePowerDbfs = average
        lastEmitMs = now
        return MeteringReading(average, peak)
    }

    /** RMS amplitude relative to i16 full scale. Clamps the all-zero buffer to [FLOOR_DBFS]. */
    private fun computeAverageDbfs(buffer: ShortArray, len: Int): Double {
        var sumSquares = 0.0
        for (i in 0 until len) {
            val sample = buffer[i].toDouble()
            sumSquares += sample * sample
        }
        val meanSquare = sumSquares / len
        val rms = sqrt(meanSquare)
        // log10(0) is negative infinity, so silence is pinned to the floor instead.
        if (rms == 0.0) return FLOOR_DBFS
        // For example, an RMS of 3276.8 gives 20 * log10(0.1) = -20 dBFS.
        return 20.0 * log10(rms / FULL_SCALE)
    }

    /** Peak sample relative to i16 full scale (`Short.MIN_VALUE` maps to 0 dBFS). */
    private fun computePeakDbfs(buffer: ShortArray, len: Int): Double {
        var peak = 0
        for (i in 0 until len) {
            // Widening to Int before abs lets -32768 become 32768 (0 dBFS) instead of overflowing.
            val magnitude = abs(buffer[i].toInt())
            if (magnitude > peak) peak = magnitude
        }
        if (peak == 0) return FLOOR_DBFS
        return 20.0 * log10(peak / FULL_SCALE)
    }

    companion object {
        /** The floor returned for an all-zero (digital silence) buffer. */
        const val FLOOR_DBFS: Double = -160.0

        /**
         * Dividing by 32768 rather than 32767 keeps every reading at or below 0 dBFS.
         */
        private const val FULL_SCALE = 32768.0
    }
}
