/*
 * Lightens a Compose color, or darkens it when value is negative, by shifting its HSL lightness
 * within 0 to 1. The result is opaque.
 */
package ru.jalnezo.simedpatientcommon.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

object ColorUtils {
    fun lightenColor(color: Color, value: Float): Color {
        val hsl = FloatArray(3)
        androidx.core.graphics.ColorUtils.colorToHSL(color.toArgb(), hsl)
        hsl[2] = (hsl[2] + value).coerceIn(0f, 1f)
        return Color.hsl(hsl[0], hsl[1], hsl[2])
    }
}
