/*
 * Runs the multi-step appointment-recording flow as one outer navigation destination that holds
 * its own nested NavHost. Entry goes through navigateToReceptionRecord, which puts the clinic id
 * and branch id into the route. The screen passes them to an activity-scoped
 * ReceptionRecordViewModel, which also picks the start page and, through its page index, the next
 * page. Every page moves through two shared callbacks: forward increments the index and navigates,
 * while back decrements and pops, or leaves the flow at index 1.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.toRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.collectLatest
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionPage
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionPage
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel

/**
 * The clinic id is read through DataPathDefault.clinicIdLoadFromXml using the controller's
 * context, not passed by the caller; only the branch comes from the argument.
 */
fun NavController.navigateToReceptionRecord(branchId: Int, navOptions: NavOptions? = null) = navigate(
    ReceptionRecordRoute(
        DataPathDefault.clinicIdLoadFromXml(context),
        branchId
    ), navOptions)

/**
 * Registers the whole flow as a single outer destination, so the outer graph only sees
 * onRecordChainSuccess or onExit when the flow ends.
 */
fun NavGraphBuilder.ReceptionRecordScreen(onRecordChainSuccess: (String)-> Unit, onExit: ()-> Unit) {
    composable<ReceptionRecordRoute> {
        val args = it.toRoute<ReceptionRecordRoute>()
        val medorgId = args.medorgId
        val branchId = args.branchId
        val activity = LocalContext.current as ComponentActivity
        // All three view models are keyed to the activity rather than to this back-stack entry, so
        // their state is shared with the inner pages and outlives leaving this screen.
        val recordModel = viewModel<ReceptionRecordViewModel>(activity)
        val userModel = viewModel<UserDataViewModel>(activity)
        val dmsModel = viewModel<DMSViewModel>(activity)

        // Computed once on entry; a later change of startPage does not move the inner NavHost, and
        // a page missing from destinations throws here.
        val startDestination = remember { destinations[recordModel.startPage]!! }
        val navController = rememberNavController()
        val navBackStackEntry by navController.currentBackStackEntryAsState()

        // Remembered so every page receives the same lambda instance; the index must be
        // incremented before the lookup because nextPage is read after the increment.
        val nextPageHandle: () -> Unit = remember {
            {
                recordModel.incPageIndex()
                navController.navigate(destinations[recordModel.nextPage]!!)
            }
        }

        val prevPageHandle: () -> Unit = remember {
            {
                // Index 1 is treated as the first page of the chain, so back from it leaves the
                // flow instead of popping the inner stack, which holds only the start destination
                // there.
                if (recordModel.currentPageIndex == 1)
                    onExit()
                else {
                    recordModel.decPageIndex()
                    navController.popBackStack()
                }
            }
        }

        // collectLatest drops an unfinished DMS refresh when a new active user arrives; null users
        // are skipped.
        LaunchedEffect(Unit) {
            userModel.activeUser.collectLatest { it?.let { dmsModel.update(it.PatientId) } }
        }

        LaunchedEffect(Unit) {
            recordModel.setMedorganizationId(medorgId)
            // A branch already stored in the shared model is kept, so a model holding branch 5
            // ignores a route carrying branch 7; the route value applies only while the stored id
            // is 0 or below.
            if (recordModel.branchId.value <= 0)
                recordModel.setBranchId(branchId)
        }

        Column(modifier = Modifier.fillMaxSize()) {
            // The header shows unless the current entry is on the confirmation page; before the
            // first entry exists the comparison with true makes it visible.
            val visible = navBackStackEntry?.destination?.isRouteInHierarchy(ConfirmRecordRoute::class) != true
            RecordHeader(visible)
            // This inner controller keeps its own back stack, separate from the outer
            // NavController that showed this screen.
            NavHost(
                navController = navController,
                startDestination = startDestination,
                enterTransition = {
                    slideInHorizontally(initialOffsetX = { it })
                },
                exitTransition = {
                    // Slide the old screen out to the left
                    slideOutHorizontally() + fadeOut()
                },
                popEnterTransition = {
                    // Slide the old screen back in from the left
                    slideInHorizontally()
                },
                popExitTransition = {
                    // Slide the current screen out to the right
                    slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut()
                }
            ) {
                composable<StartRecordRoute> { ReceptionRecordStartPage(nextPageHandle) }
                // The doctor page gets the clinic id read again from XML, not the medorgId from
                // this route.
                composable<SelectDoctorRoute> {  DoctorSelectionPage(
                    DataPathDefault.clinicIdLoadFromXml(activity),
                    nextPageHandle,
                    prevPageHandle
                ) }
                composable<SelectServicesRoute> {  ServiceSelectionPage(prevPageHandle, nextPageHandle) }
                // The same route type serves both worker pages; the flag in its arguments decides
                // whether branch selection is offered.
                composable<SelectWorkerRoute> { WorkerSelectionPage(
                    it.toRoute<SelectWorkerRoute>().useBranchSelect,
                    prevPageHandle,
                    nextPageHandle
                ) }
                composable<SelectDateTimeRoute> { DateTimeSelectionPage(prevPageHandle, nextPageHandle) }
                // The final page has no forward handle; it reports success straight to the outer
                // caller.
                composable<ConfirmRecordRoute> { RecordConfirmationPage(prevPageHandle, onRecordChainSuccess) }
            }
        }
    }
}

/**
 * Maps each record page to its route; SelectWorker and SelectWorkerAndBranch share one route type
 * and differ only in the useBranchSelect flag. Every page the view model can report must have an entry,
 * or the !! lookups fail.
 */
private val destinations = mapOf(
    Pair(RecordPage.StartRecord, StartRecordRoute),
    Pair(RecordPage.SelectDoctor, SelectDoctorRoute),
    Pair(RecordPage.SelectServices, SelectServicesRoute),
    Pair(RecordPage.SelectWorker, SelectWorkerRoute(false)),
    Pair(RecordPage.SelectWorkerAndBranch, SelectWorkerRoute(true)),
    Pair(RecordPage.SelectDate, SelectDateTimeRoute),
    Pair(RecordPage.ConfirmRecord, ConfirmRecordRoute)
)
