package net.allavan.app.wear.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import net.allavan.app.wear.R

/**
 * Colour, shape and font tokens for the Wear UI.
 */
object WearDesignTokens {
    /**
     * Fully opaque, as are all colours here whose top byte is FF.
     */
    val accent = Color(0xFF7DBA18)

    /** Page background — pure black. */
    val bg = Color(0xFF000000)
    val bgElevated = Color(0xFF23262A)

    val inkMute = Color(0xFF858A91)
    val ink = Color(0xFFD8DBDF)
    val inkSoft = Color(0xFFADB1B7)

    /**
     * Black on the accent colour, used through onPrimary.
     */
    val onAccent = Color(0xFF000000)

    /** Half-transparent black scrim. */
    val scrim = Color(0x80000000)
    val scrimDeep = Color(0xD1000000)

    /** Error / destructive accent. */
    val destructive = Color(0xFFB8543A)

    /**
     * The translucent track colours share one RGB and differ only in alpha, so they tint whatever
     * lies beneath.
     */
    val trackHold = Color(0x2EF2F3F4)

    val trackPlayback = Color(0x13F2F3F4)

    val trackToggleOff = Color(0x1FF2F3F4)

    /**
     * RoundedCornerShape(50) is 50 percent of the shorter side, so the ends are fully round at any
     * size.
     */
    val PILL: Shape = RoundedCornerShape(50)

    /** D-DIN Condensed, shipped as `res/font/d_din_condensed`. */
    val dDinCondensed = FontFamily(Font(R.font.d_din_condensed))

    /** Wear OS minimum tap target (DP). */
    const val MIN_TAP_TARGET_DP: Int = 44
}
