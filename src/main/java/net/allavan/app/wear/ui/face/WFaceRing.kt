package net.allavan.app.wear.ui.face

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Delay between animation frames. */
private const val FRAME_INTERVAL_MS = 71L

/**
 * Composition-local source of monotonic seconds that drives the ring animation.
 * Defaults to [System.nanoTime] converted to seconds.
 */
val LocalWFaceRingTimeSource: ProvidableCompositionLocal<() -> Double> = staticCompositionLocalOf<() -> Double> {
    { System.nanoTime() / 1_000_000_000.0 }
}

/**
 * The dot ring. One [Canvas] draws every dot as a flat colored rect; dots without a color are skipped.
 * Geometry comes from [WFaceRingGeometry], colors from [WFaceRingEngine].
 *
 * While [animating], the ring re-draws every [FRAME_INTERVAL_MS] with the time from [LocalWFaceRingTimeSource];
 * otherwise it redraws only when its inputs change.
 */
@Composable
fun WFaceRing(config: WFaceRingConfig, animating: Boolean, modifier: Modifier = Modifier) {
    var canvasSize by remember { mutableStateOf(Size.Zero) }
    // Geometry is rebuilt only when the measured size or config changes, and stays null until a
    // non-zero size has been reported.
    val geometry = remember(canvasSize, config) {
        if (canvasSize.width > 0f && canvasSize.height > 0f) WFaceRingGeometry(canvasSize, config) else null
    }
    var frameSeconds by remember { mutableStateOf(0.0) }
    val timeSource = LocalWFaceRingTimeSource.current

    // Keyed on animating: toggling it cancels the running loop, and returning early keeps a static
    // ring from polling the clock.
    LaunchedEffect(animating) {
        if (!animating) return@LaunchedEffect
        while (isActive) {
            // Writing this state invalidates the Canvas, which is what drives each frame.
            frameSeconds = timeSource()
            delay(FRAME_INTERVAL_MS)
        }
    }

    Canvas(modifier = modifier.fillMaxSize().onSizeChanged { canvasSize = Size(it.width.toFloat(), it.height.toFloat()) }) {
        // On the first draw onSizeChanged may not have fired yet, so geometry is built from the
        // draw size, and rebuilt on each draw until a size is reported.
        val geom = geometry ?: run { WFaceRingGeometry(size, config) }
        // A still ring always uses time 0, so its colors stay fixed between input changes.
        val time = if (animating) frameSeconds else 0.0
        // Rects are offset by half a dot so each is centered on its dot position.
        val half = geom.dotSize / 2f
        for (dot in geom.dots) {
            val color = WFaceRingEngine.dotColor(dot, geom, time, animating, config) ?: continue
            drawRect(
                color = Color(
                    (color.r / 255.0).toFloat().coerceIn(0f, 1f),
                    (color.g / 255.0).toFloat().coerceIn(0f, 1f),
                    (color.b / 255.0).toFloat().coerceIn(0f, 1f),
                ),
                topLeft = Offset(dot.x - half, dot.y - half),
                size = Size(geom.dotSize, geom.dotSize),
            )
        }
    }
}
