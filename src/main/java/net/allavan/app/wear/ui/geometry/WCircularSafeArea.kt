package net.allavan.app.wear.ui.geometry

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Геометрия видимой области круглого экрана часов.
 */
object WCircularSafeArea {

    /**
     * This is in the same units as the coordinates passed to fitsInCircle.
     */
    private const val BOUNDARY_EPSILON = 0.01f

    /**
     * Радиус видимого круга.
     *
     * Прямоугольный экран возвращает `null`.
     */
    fun visibleRadius(screenW: Float, screenH: Float, isRound: Boolean): Float? =
        if (isRound) minOf(screenW, screenH) / 2f else null

    /**
     * Предел расстояния центра элемента от центра экрана, при котором
     * элемент целиком остаётся в видимом круге: `radius − half diagonal`,
     * не меньше нуля.
     */
    fun maxCenterDistance(elemW: Float, elemH: Float, radius: Float): Float =
        (radius - hypot(elemW / 2f, elemH / 2f)).coerceAtLeast(0f)

    /**
     * Верхний левый угол элемента, центр которого лежит под углом [angleDeg]
     * от ([cx],[cy]) на расстоянии [desiredDistance], зажатом
     * [maxCenterDistance]. Ось Y экрана направлена вниз, поэтому синус
     * вычитается.
     */
    fun polarAnchor(
        cx: Float,
        cy: Float,
        angleDeg: Float,
        desiredDistance: Float,
        elemW: Float,
        elemH: Float,
        radius: Float,
    ): WPoint {
        // The clamp keeps the whole element inside the circle. For example, radius 100 and a 60×80
        // element give a half diagonal of 50, so d is at most 50.
        val d = minOf(desiredDistance, maxCenterDistance(elemW, elemH, radius))
        val rad = Math.toRadians(angleDeg.toDouble())
        val centerX = cx + (d * cos(rad)).toFloat()
        val centerY = cy - (d * sin(rad)).toFloat()
        return WPoint(x = centerX - elemW / 2f, y = centerY - elemH / 2f)
    }

    /**
     * Ширина видимой хорды окружности радиуса [radius] на расстоянии
     * [dyFromCenter] от центра. Вне круга хорды нет (0), в центре это
     * диаметр.
     */
    fun chordWidth(radius: Float, dyFromCenter: Float): Float {
        val dy = abs(dyFromCenter)
        // This early return avoids taking the square root of a negative, which would give NaN
        // instead of 0.
        if (dy >= radius) return 0f
        // For example, radius 100 and dy 60 give 2·√(10000−3600) = 160.
        return 2f * sqrt(radius * radius - dy * dy)
    }

    /**
     * Ширина хорды, на которую гарантированно помещается строка высоты
     * [elemH], центр которой лежит на [dyFromCenter].
     *
     * Самая тесная хорда по высоте строки — на её дальнем от центра экрана
     * краю, поэтому ширина меряется там, а не в центре строки.
     */
    fun chordWidthForElement(radius: Float, dyFromCenter: Float, elemH: Float): Float =
        chordWidth(radius, abs(dyFromCenter) + elemH / 2f)

    /**
     * Все четыре угла прямоугольника в круге радиуса [radius] с центром ([cx],[cy])?
     *
     * Зазор — 0.01 пикселя на погрешность вычислений на самой границе.
     */
    fun fitsInCircle(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        cx: Float,
        cy: Float,
        radius: Float,
    ): Boolean {
        // The disk is convex, so if all four corners are inside, the whole rectangle is inside.
        val corners = listOf(x to y, x + w to y, x to y + h, x + w to y + h)
        return corners.all { (px, py) ->
            hypot(px - cx, py - cy) <= radius + BOUNDARY_EPSILON
        }
    }
}
