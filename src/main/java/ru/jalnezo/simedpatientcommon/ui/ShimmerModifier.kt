/*
 * Paints a moving three-stop gradient as the box's background, measuring the box itself to scale
 * the sweep.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.IntSize
import ru.jalnezo.simedpatientcommon.R

/**
 * Placeholder for content still loading: a light band that sweeps across the box from left to
 * right, once a second.
 */
fun Modifier.shimmerEffect(): Modifier = composed {
    // Stays zero until the first positioning callback, so the first frames animate between 0 and
    // 0. The band appears once the size is known.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val transition = rememberInfiniteTransition(label = "shimmer")
    // startX runs from -2w to 2w each second, and the band spans startX to startX + w. Outside the
    // band, the clamped gradient shows the edge grey. For w = 200 px the band roughly overlaps the
    // box only while startX lies between -200 and 200, which is 400 of the 800 px, so about half
    // of each second is plain grey.
    val startX by transition.animateFloat(
        initialValue = -2f * size.width,
        targetValue = 2f * size.width,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
        label = "shimmer"
    )
    background(
        Brush.linearGradient(
            colors = listOf(
                colorResource(R.color.light_gray),
                colorResource(R.color.colorWhite),
                colorResource(R.color.light_gray)
            ),
            start = Offset(startX, 0f),
            end = Offset(startX + size.width, size.height.toFloat())
        )
    ).onGloballyPositioned { size = it.size }
}
