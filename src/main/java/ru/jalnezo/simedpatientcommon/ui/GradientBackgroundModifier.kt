/*
 * Draws a linear gradient behind the content, along a direction given in degrees.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Linear gradient background at angle degrees, counted counter-clockwise from the x axis: 0 runs
 * left to right, 90 bottom to top. The gradient spans the whole box along that direction, so the
 * first and last colours touch opposite corners.
 */
fun Modifier.gradientBackground(colors: List<Color>, angle: Float) = drawBehind {
    val radians = Math.toRadians(angle.toDouble())
    // y is negated because screen y grows downward, so 90 degrees points up.
    val direction = Offset(cos(radians).toFloat(), -sin(radians).toFloat())
    // Half the box's extent projected onto the direction. A 100×50 box at 45° gives (70.7 + 35.4)
    // / 2 ≈ 53 px on either side of the centre.
    val halfLength = (abs(size.width * direction.x) + abs(size.height * direction.y)) / 2
    drawRect(
        Brush.linearGradient(
            colors,
            start = center - direction * halfLength,
            end = center + direction * halfLength
        )
    )
}
