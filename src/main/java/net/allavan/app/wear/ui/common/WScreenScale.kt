package net.allavan.app.wear.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import net.allavan.app.wear.ui.geometry.WCircularSafeArea

/**
 * Scale factors relative to a 198×242 design, together with the available size in pixels and
 * the visible radius of the screen.
 */
data class WScreenScale(val sx: Float, val sy: Float, val radiusPx: Float?, val wPx: Float, val hPx: Float) {
    /** Pixel height divided by the 242-unit design height. */
    val syPx: Float get() = hPx / 242f
}

@Composable
internal fun rememberWScreenScale(maxWidth: Dp, maxHeight: Dp): WScreenScale {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val isRound = configuration.isScreenRound
    val densityScale = density.density
    // Density is a key because wPx and hPx depend on it, and isRound because it changes the
    // radius.
    return remember(maxWidth, maxHeight, isRound, densityScale) {
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }
        // sx and sy are in dp units, but syPx is in pixels. For example, 198×242dp at density 2
        // gives sx = sy = 1, wPx = 396, hPx = 484 and syPx = 2.
        WScreenScale(
            sx = maxWidth.value / 198f,
            sy = maxHeight.value / 242f,
            radiusPx = WCircularSafeArea.visibleRadius(wPx, hPx, isRound = isRound),
            wPx = wPx,
            hPx = hPx,
        )
    }
}
