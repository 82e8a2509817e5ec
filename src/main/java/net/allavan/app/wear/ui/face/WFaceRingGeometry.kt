/*
 * Lays out a centred dot grid scaled from the 198x242 reference frame to the draw size. Each dot's
 * distance and angle from the ring centre are precomputed once, so WFaceRingEngine.dotColor only
 * compares the stored radius against innerRadius..outerRadius and reads the angle for the colour
 * band.
 */
package net.allavan.app.wear.ui.face

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sqrt

/**
 * Dot grid of the ring for one draw size: the grid is scaled from the 198x242
 * reference layout and each dot carries its polar position around the ring centre.
 */
class WFaceRingGeometry(size: Size, config: WFaceRingConfig) {
    val center: Offset
    val innerRadius: Float
    val outerRadius: Float
    val dotSize: Float
    val dots: List<WFaceRingDot>
    val cols: Int
    val rows: Int

    init {
        // Clamping to one pixel keeps the scale factors above zero.
        val width = max(size.width, 1f)
        val height = max(size.height, 1f)
        val sx = width / REFERENCE_WIDTH
        val sy = height / REFERENCE_HEIGHT
        val pitchX = config.pitch * sx
        val pitchY = config.pitch * sy
        // The smaller axis scale is used so a dot never outgrows the tighter pitch: at 396x242,
        // sx=2 and sy=1 give pitches 12 and 6 but a dot size of 3.7.
        dotSize = config.dotSize * min(sx, sy)
        val centerX = width / 2f
        val centerY = height / 2f + config.centerOffsetY * sy
        center = Offset(centerX, centerY)
        // Radii scale from half the shorter side, so outerRatio 1.04 lets the ring reach slightly
        // past that edge.
        val reference = min(width, height) / 2f
        innerRadius = reference * config.innerRatio
        outerRadius = reference * config.outerRatio
        val countX = safeGridCount(width / pitchX)
        val countY = safeGridCount(height / pitchY)
        cols = countX
        rows = countY
        // This centres the grid: at width 198 and pitch 6, countX=33 and originX=(198-192)/2=3.
        val originX = (width - (countX - 1) * pitchX) / 2f
        val originY = (height - (countY - 1) * pitchY) / 2f
        val list = ArrayList<WFaceRingDot>(countX * countY)
        for (ry in 0 until countY) {
            for (cx in 0 until countX) {
                val x = originX + cx * pitchX
                val y = originY + ry * pitchY
                val dx = x - centerX
                val dy = y - centerY
                list.add(
                    WFaceRingDot(
                        x = x,
                        y = y,
                        r = sqrt(dx * dx + dy * dy),
                        ang = atan2(dy, dx),
                        rand = WFaceRingEngine.hash(ry * 997 + cx),
                    ),
                )
            }
        }
        dots = list
    }

    companion object {
        const val REFERENCE_WIDTH = 198f
        const val REFERENCE_HEIGHT = 242f

        /** Rounded column/row count, at least one. */
        private fun safeGridCount(raw: Float): Int = round(raw).toInt().coerceAtLeast(1)
    }
}
