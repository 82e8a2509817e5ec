package net.allavan.app.native_.recording.pipeline

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Accumulates contiguous silence (RMS below [thresholdDbfs]) across
 * consecutive PCM-16 chunks, using `20 * log10(rms / 32768.0)` as the
 * level in dBFS.
 *
 * - Chunks with RMS below threshold accumulate into the running
 * window.
 * - Chunks with RMS **at or above** threshold reset the counter —
 * the user is speaking, not silent.
 * - [feed] returns `true` whenever the accumulated silence reaches or
 * exceeds [windowMs].
 *
 * Pure arithmetic on 16-bit PCM with no external dependencies, so the
 * logic can be exercised in a pure-JVM unit test.
 *
 * @param thresholdDbfs Silence definition threshold in dBFS — a
 * chunk below this RMS counts as silent for its duration.
 * @param windowMs Required contiguous silence window. Once
 * accumulated, [feed] returns `true`.
 * @param sampleRate Required to recompute chunk duration from
 * `len` (shorts).
 */
class SilenceDetector(
    val thresholdDbfs: Double,
    val windowMs: Long,
    val sampleRate: Int,
) {

    private var accumulatedMs: Long = 0L

    /**
     * Feed one chunk of PCM-16. Returns `true` if accumulated silence
     * reached [windowMs] in this or a previous chunk. The caller
     * decides what to do with it.
     */
    fun feed(pcm: ShortArray, len: Int): Boolean {
        // Integer division truncates. At 16000 Hz, 160 shorts give 10 ms and 100 shorts give 6 ms,
        // not 6.25.
        val chunkMs = (len.toLong() * 1000L) / sampleRate.toLong()
        val dbfs = computeDbfs(pcm, len)
        // NEGATIVE_INFINITY is below any finite threshold, so empty and all-zero chunks count as
        // silent. An empty chunk adds 0 ms.
        if (dbfs < thresholdDbfs) {
            accumulatedMs += chunkMs
        } else {
            accumulatedMs = 0L
        }
        // Stays true on every later silent chunk; only a chunk at or above threshold, or reset,
        // clears it.
        return accumulatedMs >= windowMs
    }

    /** Silence accumulated since the last chunk above threshold (ms). */
    fun silenceMsAccumulated(): Long = accumulatedMs

    /** Reset accumulator to zero — equivalent to a clean state at the
     * beginning of the session or immediately after a segment rollover. */
    fun reset() {
        accumulatedMs = 0L
    }

    /**
     * RMS over `len` shorts → dBFS, computed in double precision.
     * Empty or all-zero chunks yield negative infinity.
     */
    private fun computeDbfs(pcm: ShortArray, len: Int): Double {
        if (len <= 0) return Double.NEGATIVE_INFINITY
        var sum = 0.0
        // Reads only the first len samples; len larger than pcm.size throws.
        for (i in 0 until len) {
            val v = pcm[i].toDouble()
            sum += v * v
        }
        val rms = sqrt(sum / len)
        if (rms == 0.0) return Double.NEGATIVE_INFINITY
        // Full-scale RMS 32768 gives 0 dBFS; an RMS of 3276.8 gives -20 dBFS.
        return 20.0 * log10(rms / 32768.0)
    }
}
