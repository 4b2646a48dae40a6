/*
 * Registers the branch section as a nested navigation graph holding a branch list, a branch page
 * and a map page, and adds NavController helpers that navigate by typed route objects.
 * BranchesScreen picks the graph's start destination from singleBranch. It wires each page's
 * callbacks to those helpers or to the service, doctor and promotion navigation functions. The
 * branch id travels inside the route, so the branch page reads it back from its back stack entry
 * and passes it on to the service, worker and map pages.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.promotion.navigateToPromotionView
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToServices
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel

/**
 * Navigating to the graph route opens whichever start destination BranchesScreen chose.
 */
fun NavController.navigateToBranches(navOptions: NavOptions) {
    navigate(BranchesRoute, navOptions)
}

fun NavController.navigateToBranch(branchId: Int, navOptions: NavOptions? = null) {
    navigate(BranchRoute(branchId), navOptions)
}

/**
 * Only branchId is taken from the model, so this reaches the same route as the Int overload.
 */
fun NavController.navigateToBranch(branch: BranchDataModel, navOptions: NavOptions? = null) {
    navigate(BranchRoute(branch.branchId), navOptions)
}


fun NavController.navigateToMap(branchId: Int, navOptions: NavOptions? = null) {
    navigate(BranchMapRoute(branchId), navOptions)
}



/**
 * A non-null singleBranch makes that branch's page the graph's start and marks it embedded;
 * otherwise the list starts the graph.
 */
fun NavGraphBuilder.BranchesScreen(
    navController: NavController,
    navigateToRecord: (Int) -> Unit,
    navigateToEditDMS: () -> Unit,
    singleBranch:Int?,
    branchAdditionalInfo: (@Composable () -> Unit)?,
    branchBottomInfo: (@Composable () -> Unit)?,
    showPromotionsOnBranchPage:Boolean,
    showPromotionsOnMainPage:Boolean,
){
    val singleBranchMode = singleBranch != null
    // Example: singleBranch = 5 starts the graph at BranchRoute(5), while null starts it at
    // BranchListRoute.
    navigation<BranchesRoute>(startDestination = singleBranch?.let { BranchRoute(singleBranch) } ?: BranchListRoute){
        // The list page always passes 0 to navigateToRecord, while the branch page forwards its
        // own callback unchanged.
        composable<BranchListRoute> {
            BranchesPage(
                showPromotions = showPromotionsOnMainPage,
                onShowPromotion = {navController.navigateToPromotionView()},
                navigateToEditDMS = navigateToEditDMS,
                navigateToBranch = { branch: BranchDataModel ->  navController.navigateToBranch(branch)},
                navigateToRecord = {navigateToRecord(0)},
            )
        }
        // In single-branch mode the branch page is the start destination, so no slide transitions are set
        composable<BranchRoute>(
            enterTransition = if (!singleBranchMode) {
                {
                    // The offset lambda receives the full width, so the page enters from the right
                    // edge.
                    slideInHorizontally (initialOffsetX = { it }, )
                }
            } else null,
            popEnterTransition = if (!singleBranchMode) {
                {
                    slideInHorizontally()
                }
            } else null,
            popExitTransition = if (!singleBranchMode) {
                {
                    slideOutHorizontally (
                        targetOffsetX = { it }
                    )
                }
            } else null
        ) {
            // The id is decoded once here and captured by the callbacks below, so the service,
            // worker and map pages open for the same branch.
            val branchId = it.toRoute<BranchRoute>().branchId
            BranchPage(
                branchId = branchId,
                showPromotions = showPromotionsOnBranchPage,
                isEmbedded = singleBranchMode,
                infoExtra = branchAdditionalInfo,
                mapFooter = branchBottomInfo,
                onShowPromotion = {navController.navigateToPromotionView()},
                navigateToRecord = navigateToRecord,
                navigateToServicePage = {navController.navigateToServices(branchId)},
                navigateToWorkersPage = {navController.navigateToWorkers(branchId)},
                navigateToMapPage = {navController.navigateToMap(branchId)},
                navigateToEditDMS = navigateToEditDMS,
                navigateBack = { navController.popBackStack() }
            )
        }

        // These transitions apply in every mode: enter and pop-exit use the right edge, and the
        // others use the library defaults.
        composable<BranchMapRoute>(
            enterTransition = {
                slideInHorizontally(
                    initialOffsetX = { it }
                )
            },
            exitTransition = {
                slideOutHorizontally()
            },
            popEnterTransition = {
                slideInHorizontally()
            },
            popExitTransition = {
                slideOutHorizontally (
                    targetOffsetX = { it }
                )
            },
            content = branchMapDestinationContent
        )
    }
}
