package net.allavan.app.wear.ui.face

import net.allavan.app.wear.R
import net.allavan.app.wear.ui.state.WearRecorderVisualState

/**
 * The veil over the ring: visible with a centered CTA text in the Idle, Starting and Recovering states,
 * hidden while Recording or in HoldHint.
 */
object WFaceVeil {
    const val ctaHorizontalInsetFraction = 0.052f

    /**
     * No else branch, so adding a state fails to compile until it is placed here.
     */
    fun visible(effectiveState: WearRecorderVisualState): Boolean = when (effectiveState) {
        WearRecorderVisualState.Idle,
        WearRecorderVisualState.Starting,
        WearRecorderVisualState.Recovering,
        -> true
        WearRecorderVisualState.Recording,
        WearRecorderVisualState.HoldHint,
        -> false
    }

    /**
     * Returns null exactly for the states where visible() is false, so the two mappings must
     * change together.
     */
    fun ctaTextRes(effectiveState: WearRecorderVisualState): Int? = when (effectiveState) {
        WearRecorderVisualState.Idle -> R.string.w_idle_cta_text
        WearRecorderVisualState.Starting -> R.string.w_starting_text
        WearRecorderVisualState.Recovering -> R.string.w_recovering_hint
        WearRecorderVisualState.Recording,
        WearRecorderVisualState.HoldHint,
        -> null
    }

    /** Slight upward offset of the CTA, proportional to the canvas height. */
    fun ctaOffsetY(canvasHeightDp: Float): Float = canvasHeightDp * -0.03999999f
}
