/*
 * Registers a back callback that finishes the hosting activity.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * On a top-level screen, system back closes the activity instead of returning to an earlier
 * destination; disabled, back is left to the other handlers.
 */
@Composable
fun ExitAppBackHandler(enabled: Boolean = true) {
    // Requires the composition's context to be a ComponentActivity itself; any other context makes
    // the cast throw.
    val activity = LocalContext.current as ComponentActivity
    BackHandler(enabled) { activity.finish() }
}
