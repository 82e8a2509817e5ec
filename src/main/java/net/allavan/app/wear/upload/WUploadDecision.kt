package net.allavan.app.wear.upload

/**
 * Outcome of [WUploadTriggerPolicy.decide].
 */
public enum class WUploadDecision {
    /** The upload may start. */
    Proceed,

    /**
     * Low-data mode is active, the watch is on a cellular-only network and no
     * one-shot cellular allowance is armed.
     */
    SkipMetered,
}
