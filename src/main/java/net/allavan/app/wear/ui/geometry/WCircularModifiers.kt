package net.allavan.app.wear.ui.geometry

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * Зафиксировать свой верхний левый угол на [WPoint] в системе координат родителя.
 */
fun Modifier.circularAnchor(point: WPoint): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Placement is relative to this element's own layout position, so the anchor must be expressed
    // in the coordinates of the parent that lays it out.
    layout(placeable.width, placeable.height) {
        placeable.place(
            x = point.x.roundToInt(),
            y = point.y.roundToInt(),
        )
    }
}

/**
 * Ограничивает ширину элемента хордой круга радиуса [radius] на высоте [centerYFromTop]
 * (отступ центра элемента от верха экрана высотой [screenH]), считая хорду
 * [на дальнем от центра крае элемента][WCircularSafeArea.chordWidthForElement].
 *
 * Высота зависит от ширины, поэтому ширина считается дважды: сначала по высоте при
 * полной доступной ширине, затем по большей из этой высоты и высоты при первой оценке
 * ширины. Если хорды нет (ширина 0), ширина не ограничивается.
 */
fun Modifier.circularChordWidth(
    radius: Float,
    centerYFromTop: Float,
    screenH: Float,
): Modifier = layout { measurable, constraints ->
    val dy = centerYFromTop - screenH / 2f
    // The first estimate uses the line's height at the full available width. For example, with
    // radius 200 and dy 100, a 40 px line gives a chord at 120: 2·√(40000−14400) = 320.
    val lineH = measurable.maxIntrinsicHeight(constraints.maxWidth).toFloat()
    val firstWidth = WCircularSafeArea.chordWidthForElement(radius, dy, lineH).roundToInt()
    // A narrower width may wrap into more lines, so the taller of the two heights is kept, and the
    // chord is measured again at its far edge.
    val fixedH = maxOf(
        lineH,
        measurable.maxIntrinsicHeight(
            if (firstWidth <= 0) constraints.maxWidth
            else minOf(firstWidth, constraints.maxWidth),
        ).toFloat(),
    )
    // A result of zero or less means there is no chord at this height, and the incoming maxWidth
    // is kept instead of collapsing the element.
    val safeWidth = WCircularSafeArea.chordWidthForElement(radius, dy, fixedH).roundToInt()
    // minWidth drops to 0 so a narrowed maxWidth can't fall below an inherited minWidth, which
    // Constraints rejects.
    val placeable = measurable.measure(
        Constraints(
            minWidth = 0,
            maxWidth = if (safeWidth <= 0) constraints.maxWidth
            else minOf(safeWidth, constraints.maxWidth),
            minHeight = constraints.minHeight,
            maxHeight = constraints.maxHeight,
        ),
    )
    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}
