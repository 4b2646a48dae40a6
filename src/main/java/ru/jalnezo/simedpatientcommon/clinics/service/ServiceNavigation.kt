/*
 * Drives the clinic services flow, from choosing a doctor to choosing a service to starting a
 * record. Two NavController extensions reset the activity-scoped DoctorsViewModel, read the clinic
 * id through DataPathDefault and open ServicesRoute. ServicesScreen registers that route and runs
 * a nested NavHost with the pages list, doctor and service. All of its view models are scoped to
 * the activity, so a doctor or service chosen on one page is still there on the next page and in
 * the record view model. A record starts with the service page presetting ReceptionRecordViewModel
 * and raising a flag before the user-selection dialog opens; that dialog's continuation pops back
 * to list and then calls navigateToRecord.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.compose.NavHost
import androidx.navigation.toRoute
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Opens the services screen with no branch, leaving branchId to ServicesRoute's default.
 */
fun NavController.navigateToServices(
    navOptions: NavOptions,
) {
    val context = context
    // The cast throws if the NavController's context is not a ComponentActivity. This uses the
    // same activity store as ServicesScreen's viewModel calls, so reset clears the state that
    // screen reads.
    val viewModel = ViewModelProvider(context as ComponentActivity)[DoctorsViewModel::class]
    viewModel.reset()
    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    navigate(ServicesRoute(clinicId), navOptions)
}

/**
 * Opens the screen for a given branch; navOptions may be null.
 */
fun NavController.navigateToServices(
    branchId: Int,
    navOptions: NavOptions? = null,
) {
    val context = context
    val viewModel = ViewModelProvider(context as ComponentActivity)[DoctorsViewModel::class]
    viewModel.reset()
    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    navigate(ServicesRoute(clinicId, branchId), navOptions)
}

/**
 * Fills all available space with the gray background colour.
 */
@Composable
fun ListBottom() {
    Box(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.colorBackgroundGray)))
}

fun NavGraphBuilder.ServicesScreen(
    navigateToRecord: (Int, Int) -> Unit,
    navigateToWorkers: (Int, Int, Int) -> Unit
) = composable<ServicesRoute> { backStackEntry ->
    val args = backStackEntry.toRoute<ServicesRoute>()
    val branchId = args.branchId
    val clinicId = args.clinicId

    val activity = LocalContext.current as ComponentActivity
    // Creates a separate controller for the inner NavHost, so popBackStack on it moves only
    // between list, doctor and service and never touches the outer graph.
    val route = rememberNavController()


    // Создаем ViewModel
    val selectUserViewModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = activity)
    val doctorsViewModel = viewModel<DoctorsViewModel>(viewModelStoreOwner = activity)
    val doctorServicesViewModel = viewModel<DoctorServicesViewModel>(viewModelStoreOwner = activity)

    val viewModelRecord = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)

    val selectedDoctor by doctorServicesViewModel.selectedDoctor.collectAsState()
    val selectedService by doctorServicesViewModel.selectedService.collectAsState()

    val showStartRecordDialog = remember { mutableStateOf(false) }

    // Back leaves the app only when the route has branchId 0.
    ExitAppBackHandler(
        enabled = args.branchId == 0,
    )

    // Loads the branch's doctors once each time this destination enters composition.
    LaunchedEffect(Unit) {
        doctorsViewModel.update(branchId)
    }

    /** Диалог выбора пользователя */
    val onShowSelectUserDialog = remember {
        {
            selectUserViewModel.showSelectUser(
                nextFragment = if (showStartRecordDialog.value) {
                    NextFragment {
                        showStartRecordDialog.value = false
                        // inclusive = false keeps list on the inner stack, so the screen is back
                        // on the doctors list behind the record.
                        route.popBackStack("list", false)
                        // Runs the outer navigation through the activity's UI thread, whatever
                        // thread the continuation is called on.
                        activity.runOnUiThread {
                            navigateToRecord(clinicId, branchId)
                        }
                    }
                } else {
                    null
                },
            )
        }
    }

    // Forward screens slide in from half the width, and popped screens slide out by half the width
    // while fading.
    NavHost(
        navController = route,
        startDestination = "list",
        modifier = Modifier.background(Color.White),
        enterTransition = { slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn() },
        exitTransition = { slideOutHorizontally() + fadeOut() },
        popEnterTransition = { slideInHorizontally() + fadeIn() },
        popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut() }

    ) {
        composable("list") {
            // Calls reset each time list is composed again, so returning from doctor or service
            // clears the earlier selection.
            LaunchedEffect(Unit) {
                doctorServicesViewModel.reset()
            }

            ClinicDoctorsPage(
                medorgId = clinicId,
                branchId = branchId,
                onShowDoctor = { doctor ->
                    doctorServicesViewModel.setSelectedDoctor(doctor, branchId)
                    route.navigate("doctor")
                },
                onShowUserSelect = onShowSelectUserDialog,
            )
        }

        // Shows the doctor that setSelectedDoctor stored before the navigate call, so the order of
        // those two calls matters.
        composable("doctor") {
            DoctorServicesPage(
                onShowWorkers = { doctorId -> navigateToWorkers(clinicId, branchId, doctorId) },
                onShowService = { service ->
                    doctorServicesViewModel.setSelectedService(service)
                    route.navigate("service")
                },
                onShowUserSelect = onShowSelectUserDialog,
                onNavigateBack = { route.popBackStack("list", false) },
            )
        }

        // Back pops straight to list and skips the doctor page. onRecord takes doctorId 0 when no
        // doctor is selected, and services stays null when no service is selected.
        composable("service") {
            ServicePage(
                onShowUserSelect = onShowSelectUserDialog,
                onNavigateBack = { route.popBackStack("list", false) },
                onRecord = {
                    // The record starts preset with this service and its doctor, as a record
                    // started from a service elsewhere; navigation follows the user selection.
                    val pre = ReceptionRecordViewModel.PredefinedValues()
                    pre.medorgId = clinicId
                    pre.branchId = branchId
                    pre.doctorId = selectedDoctor?.id ?: 0
                    pre.services = selectedService?.let { listOf(it) }
                    viewModelRecord.init()
                    viewModelRecord.setPredefinedValues(pre)
                    viewModelRecord.setBranchId(branchId)
                    viewModelRecord.setSelectedDoctor(selectedDoctor)
                    viewModelRecord.setDefaultServiceKind()
                    showStartRecordDialog.value = true
                    onShowSelectUserDialog()
                },
            )
        }
    }
}
