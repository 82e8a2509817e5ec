package net.allavan.app.wear.ui.face

/**
 * One dot of the ring grid, with its position precomputed relative to the ring
 * centre.
 */
data class WFaceRingDot(
    val x: Float,
    val y: Float,
    val r: Float,          // distance from the ring centre (px)
    val ang: Float,        // angle from the ring centre (rad) - drives the colour band
    val rand: Double,      // fixed per-dot randomness for the optional jitter
)
