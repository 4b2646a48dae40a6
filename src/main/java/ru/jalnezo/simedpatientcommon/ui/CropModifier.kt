package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

/**
 * @param horizontal горизонтальная область для отрезания
 * @param vertical вертикальная область для отрезания
 */
fun Modifier.crop(
    horizontal: Dp = 0.dp,
    vertical: Dp = 0.dp,
) = this.layout { measurable, constraints ->
    // Перевод в пиксели с плотностью текущего MeasureScope
    fun Dp.toPxInt() = toPx().toInt()

    // The child is measured with the full incoming constraints, so the reported size may be
    // smaller than what it actually draws.
    val placeable = measurable.measure(constraints)

    // Reported size shrinks by twice each inset, floored at zero; at density 2, vertical 8.dp on a
    // 100 px child gives 68 px.
    layout(
        width = (placeable.width - (2 * horizontal).toPxInt()).coerceAtLeast(0),
        height = (placeable.height - (2 * vertical).toPxInt()).coerceAtLeast(0)
    ) {
        placeable.placeRelative(x = -horizontal.toPx().toInt(), y = -vertical.toPx().toInt())
    }
}
