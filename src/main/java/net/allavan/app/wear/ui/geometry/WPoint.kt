package net.allavan.app.wear.ui.geometry

/** A top-left pixel position in the parent's coordinates. */
data class WPoint(val x: Float, val y: Float)
