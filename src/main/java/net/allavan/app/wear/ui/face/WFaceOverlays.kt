/*
 * Shows a full-screen hold-to-confirm overlay driven by WearHoldInteractionState. When
 * overlayVisible is set, a scrim column holds a one-line label above a rounded track, and the
 * accent fill's width comes from WHoldOverlayMetrics.barWidthDp(state). Every design-canvas
 * measure is multiplied by a horizontal or vertical scale factor, so the layout stretches with the
 * real screen.
 */
package net.allavan.app.wear.ui.face

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Text
import net.allavan.app.wear.ui.state.WearHoldInteractionState
import net.allavan.app.wear.ui.theme.WearDesignTokens

/** Hold-to-confirm overlay: scrim, centered label and a hold progress bar. */
@Composable
fun WHoldOverlay(
    state: WearHoldInteractionState,
    text: String,
    modifier: Modifier = Modifier,
) {
    // Returning early drops the whole overlay from composition rather than drawing it invisible.
    if (!state.overlayVisible) return
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Scale factors from the 198x242 design canvas to the actual size.
        val sx = maxWidth.value / 198f
        // Widths, side padding and letter spacing use sx, while heights, vertical padding, gaps
        // and font size use sy; a 396x484 dp area gives 2 for both.
        val sy = maxHeight.value / 242f
        val density = LocalDensity.current

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(WearDesignTokens.scrim)
                .padding(
                    start = scaledDp(WHoldOverlayMetrics.paddingHorizontal, sx),
                    top = scaledDp(WHoldOverlayMetrics.paddingTop, sy),
                    end = scaledDp(WHoldOverlayMetrics.paddingHorizontal, sx),
                    bottom = scaledDp(WHoldOverlayMetrics.paddingBottom, sy),
                ),
            verticalArrangement = Arrangement.spacedBy(scaledDp(WHoldOverlayMetrics.contentGap, sy)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With softWrap off and maxLines 1, a label wider than the column is cut off instead
            // of wrapping.
            Text(
                text = text,
                color = WearDesignTokens.ink,
                fontSize = scaledSp(density, WHoldOverlayMetrics.textFontSize, sy),
                fontWeight = FontWeight.Medium,
                letterSpacing = scaledSp(density, WHoldOverlayMetrics.textTracking, sx),
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
            )
            // The track and the fill share this height, so the fill covers the track exactly.
            val barHeight = scaledDp(WHoldOverlayMetrics.trackHeight, sy)
            Box(
                modifier = Modifier
                    .width(scaledDp(WHoldOverlayMetrics.trackWidth, sx))
                    .height(barHeight)
                    .clip(RoundedCornerShape(50))
                    .background(WearDesignTokens.trackHold),
            ) {
                // The fill grows from the track's start, because Box aligns its children top-start
                // by default.
                Box(
                    modifier = Modifier
                        .width(scaledDp(WHoldOverlayMetrics.barWidthDp(state), sx))
                        .height(barHeight)
                        .clip(RoundedCornerShape(50))
                        .background(WearDesignTokens.accent),
                )
            }
        }
    }
}

/**
 * Going through dp makes the result track the same scaled dp size whatever the font scale; for
 * example, 10 × 1.5 becomes 15 dp and is then turned into sp.
 */
private fun scaledSp(density: Density, value: Float, scale: Float) = with(density) {
    (value * scale).dp.toSp()
}

/**
 * A scale of zero gives 0.dp.
 */
private fun scaledDp(value: Float, scale: Float) = (value * scale).dp
