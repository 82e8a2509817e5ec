package net.allavan.app.wear.ui.face

import kotlin.math.cos
import kotlin.math.sin

// 中心区 basis 度量(198x242 卡口径)。
@Suppress("MagicNumber")
internal object WFaceLayout {
    /** 导航箭头角度(°)。 */
    const val navAngleDeg = 39f
    /** 导航箭头到中心的距离比。 */
    const val navDistRatio = 0.58f
    /** 箭头偏移比:navDistRatio 沿 navAngleDeg 方向的 X/Y 分量。 */
    val navOffsetXRatio: Float
        get() = (navDistRatio * cos(Math.toRadians(navAngleDeg.toDouble()))).toFloat()
    /**
     * Both ratios are recomputed on every read. With 39° and 0.58, the X ratio is about 0.451 and
     * the Y ratio about 0.365, so X stays larger than Y for any angle below 45°.
     */
    val navOffsetYRatio: Float
        get() = (navDistRatio * sin(Math.toRadians(navAngleDeg.toDouble()))).toFloat()
    const val navIconSize = 24f

    // time 顶(basis)
    const val timeY = 118f
    /** live 组顶与 time 顶的纵向间距(basis)。 */
    const val liveGap = 60f
    /** top 顶与 time 顶的纵向间距(basis)。 */
    const val topGap = 56f
    // live 顶 = time 顶 + liveGap
    val liveY: Float
        get() = timeY + liveGap
    // top 顶 = time 顶 − topGap
    val topY: Float
        get() = timeY - topGap

    /** dimmed 时中心时钟的透明度。 */
    const val veilClockAlpha = 0.25f
    /** 遮罩透明度。 */
    const val veilAlpha = 0.7f

    /** top 字号 basis。 */
    const val topFontSize = 14f
    /** top 字距 basis sp。 */
    const val topTracking = 2f

    /** time 字号 basis。 */
    const val timeFontSize = 56f
    /** `time` 的 `scaleY` 纵向缩放比。 */
    const val timeScaleY = 1f
    /** 时间字距 basis sp。 */
    const val timeTracking = 0f

    /** live 标签与读数的纵向间距 basis dp。 */
    const val liveSpacing = 4f
    /** live 标签字号 basis。 */
    const val liveLabelFontSize = 14f
    /** live 标签字距 basis sp。 */
    const val liveLabelTracking = 1.4f
    /** live 经过时间读数字号 basis。 */
    const val liveTimeFontSize = 24f
    /** live 经过时间读数字距 basis sp。 */
    const val liveTimeTracking = 0.68f

    /** CTA 字号 basis。 */
    const val ctaFontSize = 22f
    /** CTA 字距 basis sp。 */
    const val ctaTracking = 1.4f
    /** CTA 纵向位置占比。 */
    const val ctaYPercent = 0.46f
}
