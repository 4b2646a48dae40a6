/*
 * Builds the FAQ and problems section of the navigation graph, plus helpers that open it. The
 * outer graph holds a tabbed screen and a problem-messages screen. The tabbed screen owns its own
 * NavController and NavHost, so switching between the FAQ and problems-list tabs happens on that
 * inner back stack and not the outer one. The route's showProblems value picks the tab that opens
 * first. Picking a problem leaves the tabs only through the navigateToProblem callback supplied by
 * the caller.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsList
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Uses ProblemsRoute's default arguments, unlike navigateToProblems, which passes true.
 */
internal fun NavController.navigateToFAQ(navOptions: NavOptions) =
    navigate(ProblemsRoute(), navOptions)

fun NavController.navigateToProblems(navOptions: NavOptions? = null) =
    navigate(ProblemsRoute(true), navOptions)
/**
 * The clinic id is read from DataPathDefault when this is called, so the route carries both the
 * clinic id and the problem id.
 */
fun NavController.navigateToProblemMessages(problemId: Long, navOptions: NavOptions? = null) =
    navigate(ProblemMessages(DataPathDefault.clinicIdLoadFromXml(context), problemId),navOptions)

fun NavGraphBuilder.FAQScreen( navigateToProblem : (problemId:Long) -> Unit) {
    // Opening ProblemsMenuRoute lands on the tabbed screen with ProblemsRoute's default arguments.
    navigation<ProblemsMenuRoute>(startDestination = ProblemsRoute()) {
        composable<ProblemsRoute> { backStackEntry ->
            val navController = rememberNavController()
            // Watching the inner controller recomposes the bottom bar whenever the inner
            // destination changes, which keeps the tab highlight in step.
            val currentBackStack by navController.currentBackStackEntryAsState()
            // read once: decides which tab the inner host opens with
            val showProblems = remember { backStackEntry.toRoute<ProblemsRoute>().showProblems }
            Scaffold(
                containerColor = colorResource(R.color.colorWhite),
                bottomBar = {
                    BottomAppBar(containerColor = colorResource(R.color.colorBackgroundGray)) {
                        // one tab per menu entry; the tab of the current destination is highlighted
                        listOf(
                            stringResource(R.string.faq) to FAQRoute,
                            stringResource(R.string.problems) to ProblemsListRoute
                        ).forEach { item ->
                            val isSelected = currentBackStack?.destination?.hasRoute(item.second::class) == true
                            // Navigates only the inner controller, so the outer back stack is left
                            // unchanged.
                            TextButton(onClick = { navController.navigate(item.second) }) {
                                TextButtonLabel(item, isSelected)
                            }
                        }
                    }
                }
            ) { innerPadding ->
                NavHost(
                    navController = navController,
                    startDestination = if (showProblems) ProblemsListRoute else FAQRoute,
                    modifier = Modifier.padding(innerPadding)
                ) {
                    composable<FAQRoute>(content = FAQDestinationContent)
                    composable<ProblemsListRoute> {
                        // The back handler is composed only while the problems-list tab is shown.
                        ExitAppBackHandler()
                        // Choosing a problem goes to the caller's callback rather than to a route
                        // here.
                        ProblemsList(navigateToProblem)
                    }
                }
            }
        }
        // Compose's default horizontal offsets are minus half the width. With a width of 1080 px,
        // the screen enters from +540 px, the covered screen slides toward −540 px, and a pop runs
        // the reverse.
        composable<ProblemMessages>(
            enterTransition = { slideInHorizontally(initialOffsetX = { fullWidth -> fullWidth / 2 }) + fadeIn() },
            exitTransition = { slideOutHorizontally () + fadeOut() },
            popEnterTransition = {slideInHorizontally () + fadeIn() },
            popExitTransition = { slideOutHorizontally (targetOffsetX = { fullWidth -> fullWidth / 2 }) + fadeOut() },
            content = ProblemMessagesDestinationContent)
    }
}
