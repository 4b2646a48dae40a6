/*
 * Holds reusable composable content that draws a close icon, tinted with the black-text color, on
 * a white circular background; its null content description marks it as decorative for
 * accessibility.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

/**
 * The icon itself has no click handling, so any close action comes from whatever wraps this
 * content.
 */
internal val bannerLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_close_24),
        contentDescription = null,
        tint = colorResource(id = R.color.colorBlackText),
        modifier = Modifier.background(Color.White, CircleShape),
    )
}
