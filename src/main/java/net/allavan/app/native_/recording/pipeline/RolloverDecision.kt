package net.allavan.app.native_.recording.pipeline

/**
 * Outcome of one [SegmentRolloverPolicy.evaluate] call.
 *
 * - [None]: keep writing this segment.
 * - [Silence]: finalize now because soft threshold + silence
 * window detected (clean cut at end of phrase).
 * - [HardLimit]: finalize now because the hard cap was hit
 * even though no silence was detected.
 */
enum class RolloverDecision { None, Silence, HardLimit }
