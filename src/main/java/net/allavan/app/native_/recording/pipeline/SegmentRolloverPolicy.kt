package net.allavan.app.native_.recording.pipeline

/**
 * Decides when to finalize the current segment and roll to a fresh file.
 *
 * - Soft threshold ([softMs], default 26 min): only from here may a
 * silence cut [RolloverDecision.Silence] fire, so the segment ends on a
 * clean phrase boundary, not mid-word.
 * - Hard threshold ([hardMs], default 30 min): at this point we cut
 * regardless of audio.
 *
 * Both thresholds are measured from the segment's start
 * ([onSegmentStart]). [rng] is a jitter source; by default it yields a
 * value in `[softMs, hardMs)`.
 *
 * Pure controller (no I/O, no Android), fed with the result of
 * [SilenceDetector.feed].
 */
class SegmentRolloverPolicy(
    val softMs: Long = 26 * 60 * 1000L,
    val hardMs: Long = 30 * 60 * 1000L,
    /** Jitter source over `[softMs, hardMs)`; overridable in tests. */
    val rng: () -> Long = {
        softMs + (Math.random() * (hardMs - softMs)).toLong()
    },
) {

    /** Timestamp (elapsed ms) marking the segment's start — baseline
     * for soft and hard timeout. */
    private var segmentStartElapsedMs: Long = 0L

    /**
     * Mark the start of a new segment so the hard/soft thresholds apply
     * relative to the new segment's start.
     */
    fun onSegmentStart(elapsedAtStart: Long) {
        segmentStartElapsedMs = elapsedAtStart
    }

    /**
     * Decides whether the segment should roll at [elapsedMs].
     * [silenceHit] is the result of the last
     * [SilenceDetector.feed] call.
     *
     * The hard timeout takes precedence over the soft/silence cut: if
     * the hard threshold is reached without a silence window, the
     * segment is cut mid-phrase.
     */
    fun evaluate(elapsedMs: Long, silenceHit: Boolean): RolloverDecision {
        // Before the first onSegmentStart the baseline is 0, so elapsedMs counts from zero.
        // Example: start 10_000, elapsed 1_570_000 gives 1_560_000 ms (26 min), where a silence
        // cut may fire.
        val sinceStart = elapsedMs - segmentStartElapsedMs
        // Checked first, so HardLimit wins even when silenceHit is also true.
        if (sinceStart >= hardMs) return RolloverDecision.HardLimit
        // Below softMs a silence hit is ignored; the segment keeps writing.
        if (sinceStart >= softMs && silenceHit) return RolloverDecision.Silence
        return RolloverDecision.None
    }
}
