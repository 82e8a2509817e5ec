/*
 * Works out where the left and right nav buttons sit on a round face. Each anchor is a polar
 * offset from a centre at half the canvas width and at the scaled time-row height. The offset
 * distance is navDistRatio times the inscribed radius, and the angle picks the side.
 */
package net.allavan.app.wear.ui.face

import net.allavan.app.wear.ui.geometry.WCircularSafeArea
import net.allavan.app.wear.ui.geometry.WPoint

object WFaceNavGeometry {
    /**
     * Radius of the largest circle that fits the canvas; a 198x242 canvas gives min(198, 242) / 2
     * = 99.
     */
    fun radiusPx(canvasWidthPx: Float, canvasHeightPx: Float): Float =
        kotlin.math.min(canvasWidthPx, canvasHeightPx) / 2f

    /**
     * 219° and -39° mirror each other about the vertical axis, since 180 - (-39) = 219, so the two
     * buttons sit symmetrically.
     */
    fun leftAnchor(canvasWidthPx: Float, canvasHeightPx: Float, sidePx: Float): WPoint =
        anchor(canvasWidthPx, canvasHeightPx, sidePx, 219f)

    fun rightAnchor(canvasWidthPx: Float, canvasHeightPx: Float, sidePx: Float): WPoint =
        anchor(canvasWidthPx, canvasHeightPx, sidePx, -39f)

    private fun anchor(
        canvasWidthPx: Float,
        canvasHeightPx: Float,
        sidePx: Float,
        angleDeg: Float,
    ): WPoint {
        val radius = radiusPx(canvasWidthPx, canvasHeightPx)
        // The button side is passed as both width and height, so the anchor is for a square, and
        // the full radius goes along with the offset distance.
        return WCircularSafeArea.polarAnchor(
            canvasWidthPx / 2f,
            timeRowCenterYPx(canvasHeightPx),
            angleDeg,
            radius * WFaceLayout.navDistRatio,
            sidePx,
            sidePx,
            radius,
        )
    }

    // The time row sits at y=118 on a 242-unit-high design canvas.
    fun timeRowCenterYPx(canvasHeightPx: Float): Float =
        canvasHeightPx / 242f * WFaceLayout.timeY
}
