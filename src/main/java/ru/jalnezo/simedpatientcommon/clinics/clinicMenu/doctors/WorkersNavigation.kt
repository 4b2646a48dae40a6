/*
 * Opens the workers screen and registers its destination. Both navigate helpers reset the
 * activity-scoped WorkersViewModel before navigating to a WorkersRoute. The second helper fills
 * the route with the stored clinic id and the given branch and doctor ids. WorkersScreen reads
 * these back and passes them to WorkersPage.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

fun NavController.navigateToWorkers(navOptions: NavOptions) {
    // Keying the provider on the host activity returns the instance held for that activity; a
    // context that is not a ComponentActivity makes the cast throw.
    val viewModel = ViewModelProvider(context as ComponentActivity)[WorkersViewModel::class];
    viewModel.reset()
    navigate(WorkersRoute(), navOptions)
}

fun NavController.navigateToWorkers(branchId: Int, doctorId: Int = 0, navOptions: NavOptions? = null) {
    val viewModel = ViewModelProvider(context as ComponentActivity)[WorkersViewModel::class];
    viewModel.reset()
    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    navigate(WorkersRoute(clinicId, branchId, doctorId), navOptions)
}

fun NavGraphBuilder.WorkersScreen(navigateToRecord: (branchId: Int) -> Unit) {
    composable<WorkersRoute> {
        val args = it.toRoute<WorkersRoute>()
        // ExitAppBackHandler is enabled only for a route with no branch and no doctor, so (clinic,
        // 0, 0) enables it and (clinic, 3, 0) does not.
        ExitAppBackHandler(args.branchId == 0 && args.doctorId == 0)
        WorkersPage(
            args.clinicId,
            args.branchId,
            args.doctorId
        ) {
            // The record callback gets only the branch id from the route.
            navigateToRecord(
                args.branchId
            )
        }
    }
}
