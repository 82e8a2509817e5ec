/*
 * Decides when a microphone-denied dialog shows, builds it, and draws a crossed-out microphone
 * glyph. shouldShow gates visibility, and the composable fills WDialogScaffold with prebuilt
 * WMicDeniedGuideItems entries and a confirm button. Every glyph measurement is a fraction of the
 * DrawScope size.
 */
package net.allavan.app.wear.ui.face

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text

import net.allavan.app.wear.R
import net.allavan.app.wear.ui.common.WDialogConfirmButton
import net.allavan.app.wear.ui.common.WDialogScaffold
import net.allavan.app.wear.ui.state.WearRecorderVisualState

object WMicDeniedGuide {
    /**
     * Gives true only when permission is denied and the recorder is Idle; any other visual state
     * keeps the guide hidden.
     */
    fun shouldShow(
        visualState: WearRecorderVisualState,
        permissionDenied: Boolean
    ): Boolean = permissionDenied && visualState == WearRecorderVisualState.Idle
}

/**
 * One onDismiss serves both the scaffold's dismiss request and the confirm button, so both routes
 * reach the same callback.
 */
@Composable
fun WMicDeniedGuide(
    visible: Boolean,
    onDismiss: () -> Unit
) {
    // Items appear in this order: glyph, title, path, steps, spacer, button.
    WDialogScaffold(visible = visible, onDismissRequest = onDismiss) {
        item(content = WMicDeniedGuideItems.glyphItem)
        item(content = WMicDeniedGuideItems.titleItem)
        item(content = WMicDeniedGuideItems.pathItem)
        item(content = WMicDeniedGuideItems.stepsItem)
        item {
            Spacer(modifier = Modifier.height(4.dp))
        }
        item {
            WDialogConfirmButton(onDismiss)
        }
    }
}

internal fun DrawScope.drawMicOffGlyph(color: Color) {
    with(this) {
        val width = size.width
        val height = size.height
        val center = width / 2f
        // Stroke thickness is 9% of width, e.g. 9 px on a 100 px canvas, shared by every shape
        // below.
        val stroke = width * 0.09f
        
        // This rounded-cap Stroke outlines the capsule and arc rather than filling them.
        val slash = Stroke(width = stroke, cap = StrokeCap.Round)
        val capsuleWidth = width * 0.3f
        val capsuleHeight = height * 0.42f
        val capsuleTop = height * 0.06f
        // A corner radius of half the width rounds the ends; on 100 px the capsule spans y 6 to
        // 48.
        drawRoundRect(
            color = color,
            topLeft = Offset(center - capsuleWidth / 2f, capsuleTop),
            size = Size(capsuleWidth, capsuleHeight),
            cornerRadius = CornerRadius(capsuleWidth / 2f, capsuleWidth / 2f),
            style = slash
        )

        val arcRadius = width * 0.26f
        // Centre sits 8% of capsule height above its bottom: 6 + 42 - 3.36 = 44.64.
        val arcCenterY = capsuleTop + capsuleHeight - capsuleHeight * 0.08f
        // Angles run clockwise from 3 o'clock, so 30 to 150 degrees draws the lower U.
        drawArc(
            color = color,
            startAngle = 30f,
            sweepAngle = 120f,
            useCenter = false,
            topLeft = Offset(center - arcRadius, arcCenterY - arcRadius),
            size = Size(arcRadius * 2f, arcRadius * 2f),
            style = slash
        )

        // Starts at 44.64 + 14.3 = 58.94, inside the arc, whose bottom is at 70.64.
        val stemTop = arcCenterY + arcRadius * 0.55f
        val stemBottom = height * 0.86f
        drawLine(color, Offset(center, stemTop), Offset(center, stemBottom), strokeWidth = stroke, cap = StrokeCap.Round)

        val base = width * 0.16f
        drawLine(color, Offset(center - base, stemBottom), Offset(center + base, stemBottom), strokeWidth = stroke, cap = StrokeCap.Round)

        // Slash
        drawLine(
            color = color,
            start = Offset(width * 0.82f, height * 0.08f),
            end = Offset(width * 0.18f, height * 0.92f),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
    }
}
