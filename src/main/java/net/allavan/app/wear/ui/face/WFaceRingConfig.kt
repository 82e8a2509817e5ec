package net.allavan.app.wear.ui.face

/**
 * Tunable look of the ring. Pure data (no Compose types).
 *
 * Pitch, dot size and centre offset are given in the 198x242 reference frame
 * and scaled to the live device by [WFaceRingGeometry].
 */
data class WFaceRingConfig(
    /** Inner ring radius as a fraction of half the shorter side. */
    val innerRatio: Float,
    /** Outer ring radius as a fraction of half the shorter side. */
    val outerRatio: Float,
    /** Grid pitch in reference pixels (scaled to device). */
    val pitch: Float,
    /** Dot size in reference pixels (scaled to device). */
    val dotSize: Float,
    /** Vertical center offset in reference pixels (scaled to device). */
    val centerOffsetY: Float,
    /** Wave periods around the ring. */
    val waveCycles: Double,
    val waveSpeed: Double,
    val tailPow: Double,
    val amp: Double,
    val jitterAmt: Double,
    /** Animated-band width as a fraction of the edge-fade range. */
    val animSpan: Double,
    val baseLevel: Double,
    /** Palette turns per unit of time. */
    val colorDrift: Double,
    val edgeFadeIn: Double,
    val edgeFadeOut: Double,
    val ringColor: WFaceRGB,
    val stops: List<Pair<Double, WFaceRGB>>,
) {
    /**
     * The first and last stops share one colour at 0.0 and 1.0, so the palette wraps without a
     * seam as the drift turns it. An outer ratio above 1 lets the ring run past the shorter edge
     * of the screen.
     */
    companion object {
        /** Default ring look. */
        val BAKED = WFaceRingConfig(
            innerRatio = 0.72f,
            outerRatio = 1.04f,
            pitch = 6f,
            dotSize = 3.7f,
            centerOffsetY = 0f,
            waveCycles = 2.0,
            waveSpeed = 2.0,
            tailPow = 4.2,
            amp = 0.66,
            jitterAmt = 0.0,
            animSpan = 1.0,
            baseLevel = 1.0,
            colorDrift = 0.02,
            edgeFadeIn = 0.16,
            edgeFadeOut = 0.6,
            ringColor = WFaceRGB(155.0, 255.0, 112.0),
            stops = listOf(
                0.00 to WFaceRGB(78.0, 197.0, 27.0),
                0.32 to WFaceRGB(7.0, 146.0, 86.0),
                0.56 to WFaceRGB(3.0, 178.0, 191.0),
                0.76 to WFaceRGB(27.0, 185.0, 24.0),
                1.00 to WFaceRGB(78.0, 197.0, 27.0),
            ),
        )
    }
}
