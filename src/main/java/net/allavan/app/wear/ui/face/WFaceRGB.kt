package net.allavan.app.wear.ui.face

/** Plain RGB triple, 0..255. Pure value type for the renderer-agnostic engine. */
data class WFaceRGB(val r: Double, val g: Double, val b: Double)
