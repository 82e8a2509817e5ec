/*
 * Draws the watch face's centre block: a "month.day weekday" row, the HH:mm time and, when
 * liveVisible, a label over an elapsed-time readout. Each element gets a basis anchor on a 198x242
 * card, which is turned into an offset from the box centre. Font sizes, tracking and spacing are
 * scaled by the ratio of the current constraints to that card. The strings come from
 * WFaceClockFormatter and WFaceStatusSlot.formatElapsed, and the numbers from WFaceLayout. When
 * weekdayVisible is false the top row is made transparent rather than removed.
 */
package net.allavan.app.wear.ui.face

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Text
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.theme.WearDesignTokens
import java.time.Instant

// 中心列锚点 X(basis 198 宽的中线)
private const val CENTER_ANCHOR_X = 99f

/**
 * 中心时间块:top(月.日+星期) → time(DDIN 56sp) → live(标签+经过时间)。
 * 位置与字号按 198x242 卡归一后缩放到当前尺寸。
 */
@Composable
fun WFaceCenter(
    now: Instant,
    weekdayVisible: Boolean,
    liveVisible: Boolean,
    elapsedMs: Long?,
    dimmed: Boolean,
    modifier: Modifier = Modifier,
) {
    // The box's maxWidth and maxHeight drive every scale factor below. When dimmed, one graphics
    // layer applies veilClockAlpha (0.25) to all children at once.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer(alpha = if (dimmed) WFaceLayout.veilClockAlpha else 1f),
    ) {
        // 卡归一比例(basis 198x242 → 当前口径)+ 锚点偏移 + sp/dp 缩放。
        val sx = maxWidth.value / 198f
        // Font sizes, line heights and vertical spacing scale by sy, and letter spacing scales by
        // sx. For a 396x484 box, sx = sy = 2, so the 56 time size becomes 112 dp before
        // conversion.
        val sy = maxHeight.value / 242f
        // Density is needed because each size is built in dp and then converted with toSp, which
        // divides by the font scale. The text therefore keeps its dp size whatever the user's font
        // scale is.
        val d = LocalDensity.current
        // Every Text is aligned to Center and then offset, so the anchor places the element's
        // centre, not its top. For CENTER_ANCHOR_X 99 the X offset is 99*sx - 99*sx = 0. For timeY
        // 118 with sy = 1 the Y offset is 118 - 121 = -3 dp.
        fun scaledSp(units: Float, scale: Float) = d.run { (units * scale).dp.toSp() }
        // basis 锚点换算为相对盒中心的偏移
        fun anchorOffset(anchorXUnits: Float, anchorYUnits: Float): Modifier =
            Modifier.offset(
                (anchorXUnits * sx - maxWidth.value / 2f).dp,
                (anchorYUnits * sy - maxHeight.value / 2f).dp,
            )
        // Only the live group's spacedBy gap uses this helper.
        fun scaledDp(units: Float, scale: Float) = (units * scale).dp

        // top:月.日 + 星期;weekdayVisible 为 false 时透明
        Text(
            text = WFaceClockFormatter.topRow(now),
            modifier = Modifier
                .align(Alignment.Center)
                .then(anchorOffset(CENTER_ANCHOR_X, WFaceLayout.topY)),
            color = WearDesignTokens.inkMute.copy(alpha = if (weekdayVisible) 1f else 0f),
            fontSize = scaledSp(WFaceLayout.topFontSize, sy),
            fontWeight = FontWeight.SemiBold,
            letterSpacing = scaledSp(WFaceLayout.topTracking, sx),
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
        // time:DDIN 56sp,行高同字号
        Text(
            text = WFaceClockFormatter.time(now),
            modifier = Modifier
                .align(Alignment.Center)
                .then(anchorOffset(CENTER_ANCHOR_X, WFaceLayout.timeY))
                .graphicsLayer(scaleY = WFaceLayout.timeScaleY),
            color = WearDesignTokens.ink,
            fontSize = scaledSp(WFaceLayout.timeFontSize, sy),
            fontWeight = FontWeight.Normal,
            fontFamily = WearDesignTokens.dDinCondensed,
            letterSpacing = scaledSp(WFaceLayout.timeTracking, sx),
            textAlign = TextAlign.Center,
            lineHeight = scaledSp(WFaceLayout.timeFontSize, sy),
            softWrap = false,
            maxLines = 1,
        )
        // live:灰标签 + 经过时间(DDIN 24sp,accent 色)。
        if (liveVisible) {
            // The live group sits at liveY = timeY + liveGap = 178 basis, which is 57 dp below
            // centre when sy = 1. The Column is centred on that point, with the label stacked
            // above the readout.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .then(anchorOffset(CENTER_ANCHOR_X, WFaceLayout.liveY)),
                verticalArrangement = Arrangement.spacedBy(scaledDp(WFaceLayout.liveSpacing, sy)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.w_face_live_label),
                    color = WearDesignTokens.inkMute,
                    fontSize = scaledSp(WFaceLayout.liveLabelFontSize, sy),
                    fontWeight = FontWeight.Medium,
                    letterSpacing = scaledSp(WFaceLayout.liveLabelTracking, sx),
                    textAlign = TextAlign.Center,
                    lineHeight = scaledSp(WFaceLayout.liveLabelFontSize, sy),
                    softWrap = false,
                    maxLines = 1,
                )
                // A null elapsedMs is shown as formatElapsed(0), so the readout still appears
                // whenever liveVisible is true.
                Text(
                    text = WFaceStatusSlot.formatElapsed(elapsedMs ?: 0L),
                    color = WearDesignTokens.accent,
                    fontSize = scaledSp(WFaceLayout.liveTimeFontSize, sy),
                    fontWeight = FontWeight.Normal,
                    fontFamily = WearDesignTokens.dDinCondensed,
                    letterSpacing = scaledSp(WFaceLayout.liveTimeTracking, sx),
                    textAlign = TextAlign.Center,
                    lineHeight = scaledSp(WFaceLayout.liveTimeFontSize, sy),
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
