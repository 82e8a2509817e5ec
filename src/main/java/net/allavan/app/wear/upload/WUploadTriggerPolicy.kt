package net.allavan.app.wear.upload

/**
 * Pure trigger-gate decision (no Android SDK deps) — testable on JVM.
 *
 * Decision rules:
 *
 *   - LDM off → always proceed.
 *   - LDM on + Wi-Fi or other-non-cellular → proceed.
 *   - LDM on + cellular-only + one-shot allowance armed → proceed.
 *   - LDM on + cellular-only + no allowance → **skip**, return SkipMetered.
 */
public object WUploadTriggerPolicy {

    public fun decide(
        lowDataMode: Boolean,
        isCellularOnly: Boolean,
        allowCellularOnce: Boolean,
    ): WUploadDecision = when {
        // Order matters: network state and the allowance only count when low-data mode is on, and
        // the allowance only when cellular-only.
        !lowDataMode -> WUploadDecision.Proceed
        !isCellularOnly -> WUploadDecision.Proceed
        allowCellularOnce -> WUploadDecision.Proceed
        else -> WUploadDecision.SkipMetered
    }
}
