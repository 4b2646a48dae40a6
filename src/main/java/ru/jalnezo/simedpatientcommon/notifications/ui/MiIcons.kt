/*
 * Supplies the notifications list's selection icon and a wrapper that makes the primary colour the
 * default content colour for whatever it wraps.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import ru.jalnezo.simedpatientcommon.R

/** Icons of the notifications list. */
internal object MiIcons {
    /** The button that starts selecting notifications. */
    val selection: ImageVector get() = Icons.Outlined.CheckCircle
}

/** Draws the icons inside in the app's primary colour, like the list's checkboxes. */
@Composable
internal fun WithMiTheme(content: @Composable () -> Unit) {
    // Material3 Icon and Text take LocalContentColor as their default tint, so only children
    // without an explicit colour change.
    CompositionLocalProvider(LocalContentColor provides colorResource(R.color.colorPrimary), content = content)
}
