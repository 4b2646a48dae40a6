/*
 * Destination body for a problem's message thread: reads problemId from the typed ProblemMessages
 * route and opens ProblemDialogPage for it.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemDialogPage

internal val ProblemMessagesDestinationContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { navBackStackEntry ->
    val problemId = navBackStackEntry.toRoute<ProblemMessages>().problemId
    ProblemDialogPage(problemId)
}
