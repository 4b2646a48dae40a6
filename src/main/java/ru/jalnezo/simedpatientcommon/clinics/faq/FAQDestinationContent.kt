/*
 * Destination body for the FAQ screen: installs ExitAppBackHandler, then shows FAQPage, ignoring
 * the NavBackStackEntry argument.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

internal val FAQDestinationContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ExitAppBackHandler()
    FAQPage()
}
