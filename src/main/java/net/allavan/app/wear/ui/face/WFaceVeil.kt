/*
 * Decides from the visual state whether the veil shows and which CTA string resource belongs to
 * it, and draws that veil: a translucent full-size box with centered CTA text. The composable does
 * not consult the object's helpers itself; it takes visibility and text as arguments. Font size
 * and letter spacing scale against a 198 by 242 dp reference canvas.
 */
package net.allavan.app.wear.ui.face

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Text

import net.allavan.app.wear.R
import net.allavan.app.wear.ui.state.WearRecorderVisualState
import net.allavan.app.wear.ui.theme.WearDesignTokens

/**
 * The veil over the ring: visible with a centered CTA text in the Idle, Starting and Recovering states,
 * hidden while Recording or in HoldHint.
 */
object WFaceVeil {
    /**
     * Fraction of the available width padded on each side of the CTA; a 198 dp wide canvas gives
     * about 10.3 dp per side.
     */
    const val ctaHorizontalInsetFraction = 0.052f

    /**
     * Exhaustive `when` over the state, so any new state must be classified here.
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
     * Returns null in exactly the states where `visible` is false.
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

@Composable
fun WFaceVeil(visible: Boolean, ctaText: String, modifier: Modifier = Modifier) {
    // Composes nothing when hidden, so the ring underneath stays uncovered.
    if (!visible) return

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // At 242 dp height scaleY is 1, so the font size equals `ctaFontSize`; at 121 dp it is
        // halved.
        val scaleX = maxWidth.value / 198f
        val scaleY = maxHeight.value / 242f
        val density = LocalDensity.current
        // Drawn before the text so the CTA sits on top of the tinted layer.
        Box(modifier = Modifier.fillMaxSize().background(WearDesignTokens.bg.copy(alpha = WFaceLayout.veilAlpha)))
        Text(
            text = ctaText,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = 0.dp, y = WFaceVeil.ctaOffsetY(maxHeight.value).dp)
                .padding(horizontal = maxWidth * WFaceVeil.ctaHorizontalInsetFraction),
            color = WearDesignTokens.ink,
            fontSize = (WFaceLayout.ctaFontSize * scaleY).sp(density),
            letterSpacing = (WFaceLayout.ctaTracking * scaleX).sp(density),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            softWrap = true,
            maxLines = 2
        )
    }
}

/**
 * Treats the value as dp and converts it to sp through density, so the rendered size stays in dp
 * regardless of the user's font scale.
 */
private fun Float.sp(density: Density) = with(density) { this@sp.dp.toSp() }
