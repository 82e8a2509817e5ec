package net.allavan.app.wear.ui.face

import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Pure drawing math for the ring. Stateless helpers only - every input (including
 * animated time) is passed in - so it is reusable and trivially testable.
 */
object WFaceRingEngine {
    private const val TAU = 2.0 * Math.PI

    /** Smooth 0..1 edge ramp between [a] and [b]. */
    fun smooth(a: Double, b: Double, x: Double): Double {
        // Clamping makes x below a give 0 and x above b give 1. For a=0, b=0.16, x=0.08: t=0.5,
        // result 0.5.
        val t = ((x - a) / (b - a)).coerceIn(0.0, 1.0)
        return t * t * (3 - 2 * t)
    }

    /**
     * Fractional part of a scaled sine, always in [0,1). It is deterministic, so the same index
     * always gives the same value.
     */
    fun hash(i: Int): Double = (sin(i * 127.1 + 311.7) * 43758.5453).let { it - floor(it) }

    /** Cyclic palette colour at [position], wrapping over [0,1). */
    fun bandColor(position: Double, config: WFaceRingConfig): WFaceRGB {
        // Kotlin's % keeps the sign of the dividend. The angle from atan2 makes ang/TAU fall in
        // -0.5..0.5, so -0.25 must become 0.75.
        var t = position % 1.0
        if (t < 0) t += 1.0
        val stops = config.stops
        // Linear blend inside the first segment that contains t; the first stop's
        // colour is the fallback when none does.
        for (i in 0 until stops.size - 1) {
            val (p0, c0) = stops[i]
            val (p1, c1) = stops[i + 1]
            if (t in p0..p1) {
                val span = p1 - p0
                val u = if (span == 0.0) 0.0 else (t - p0) / span
                return WFaceRGB(
                    c0.r + (c1.r - c0.r) * u,
                    c0.g + (c1.g - c0.g) * u,
                    c0.b + (c1.b - c0.b) * u,
                )
            }
        }
        // first() throws on an empty stop list.
        return stops.first().second
    }

    /**
     * Colour of one dot at [time], or null if the dot lies outside the ring or is
     * too dark to draw. The palette colour fades in and out across the ring; in
     * animated mode a travelling wave of [WFaceRingConfig.ringColor] is added on top.
     */
    fun dotColor(
        dot: WFaceRingDot,
        geometry: WFaceRingGeometry,
        time: Double,
        animated: Boolean,
        config: WFaceRingConfig,
    ): WFaceRGB? {
        val inner = geometry.innerRadius.toDouble()
        // 0 at the inner radius, 1 at the outer radius.
        val gl = (dot.r - inner) / (geometry.outerRadius - inner)
        if (gl < 0 || gl > 1) {
            return null
        }
        val inMask = smooth(0.0, config.edgeFadeIn, gl)
        val edge = (1 - smooth(config.edgeFadeOut, 1.0, gl)) * inMask
        val levelR = edge * config.baseLevel
        val rgb = bandColor(dot.ang / TAU + config.colorDrift * time, config)

        var p = 0.0
        if (animated) {
            // With BAKED: span=0.22, ramp=0.05, c1=0.16, c2=0.6, so the wave band spans the
            // fade-in to fade-out range.
            val span = config.animSpan * (config.edgeFadeOut - config.edgeFadeIn) * 0.5
            val ramp = min(0.05, span * 0.5)
            val c1 = (config.edgeFadeIn + config.edgeFadeOut) * 0.5 - span
            val c2 = (config.edgeFadeIn + config.edgeFadeOut) * 0.5 + span
            val mask = smooth(c1, c1 + ramp, gl) * (1 - smooth(c2 - ramp, c2, gl))
            // Below this mask level the wave would be invisible, so its maths is skipped.
            if (mask > 0.004) {
                // Wave is 0..1. Raising it to tailPow keeps the peaks and flattens the rest into a
                // short tail.
                val wave = 0.5 + 0.5 * sin(config.waveCycles * dot.ang + config.waveSpeed * time)
                p = mask * wave.pow(config.tailPow) * (1 - config.jitterAmt * dot.rand) * config.amp
            }
        }
        val rr = rgb.r * levelR + config.ringColor.r * p
        val gg = rgb.g * levelR + config.ringColor.g * p
        val bb = rgb.b * levelR + config.ringColor.b * p
        // A near-black result is treated as not drawn.
        if (rr + gg + bb <= 6) {
            return null
        }
        // The added wave can push channels past 255.
        return WFaceRGB(min(255.0, rr), min(255.0, gg), min(255.0, bb))
    }
}
