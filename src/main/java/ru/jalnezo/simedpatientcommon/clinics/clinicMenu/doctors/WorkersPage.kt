/*
 * Shows a branch's workers as a list plus a detail screen inside a nested navigation host, and
 * hands a chosen worker to the reception-record flow. All three view models are fetched with the
 * activity as owner, so they live beyond this composable and are shared with other screens that
 * get them the same way. On entry it optionally sets the doctor filter and asks the workers model
 * to update for the branch. A failed update shows a toast. Recording fills
 * ReceptionRecordViewModel, then asks for a user, and only after that callback leaves for the
 * record screen.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerMapper
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

@Composable
fun WorkersPage(
    clinicId: Int,
    branchId: Int,
    doctorId: Int,
    onNavigateToRecord: () -> Unit,
) {
    // The cast throws if the current context is not a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    val receptionRecordModel = viewModel<ReceptionRecordViewModel>(activity)
    val selectUserModel = viewModel<SelectUserViewModel>(activity)

    val workersModel = viewModel<WorkersViewModel>(activity)
    val controller = rememberNavController()

    val isUpdateFailed by workersModel.isUpdateFailed.collectAsState()
    // Starts true and is set false by the entry effect right after the update call; the list
    // receives it as isLoading.
    var firstRender by remember { mutableStateOf(true) }

    val listState = rememberLazyListState()

    // Keyed on Unit, so this runs once each time the page enters composition. A doctorId of zero
    // or below leaves the model's doctor selection as it was.
    DisposableEffect(Unit) {
        if (doctorId > 0) {
            workersModel.setSelectedDoctorId(doctorId)
        }
        workersModel.update(branchId)
        firstRender = false
        onDispose {}
    }

    // Re-runs whenever the flag changes. Resetting it to false lets a later failure raise the
    // toast again.
    LaunchedEffect(isUpdateFailed) {
        if (isUpdateFailed) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Не удалось обновить данные", Toast.LENGTH_LONG).show()
                workersModel.resetUpdateFailed()
            }
        }
    }

    val selectedDoctor by workersModel.selectedDoctor.collectAsState()
    // Jumps the list to its top whenever the selected doctor changes, and also on first
    // composition.
    LaunchedEffect(selectedDoctor) {
        listState.scrollToItem(0)
    }

    val selectedWorker by workersModel.selectedWorker.collectAsState()

    // Remembered without keys, so one lambda is kept. selectedDoctor is read through its state on
    // each call, so the current doctor is used.
    val onRecord = remember<(WorkerDataModel) -> Unit> {
        { worker ->
            val pre: ReceptionRecordViewModel.PredefinedValues = ReceptionRecordViewModel.PredefinedValues().apply {
                workerDoctors.clear()
            }
            pre.medorgId = worker.medorgId
            pre.workerId = worker.workerId
            pre.branchId = branchId
            // For example, a selected doctor with id 7 gives 7; with id 0 and doctorId 3 it gives
            // 3.
            pre.doctorId = if (selectedDoctor.id > 0) selectedDoctor.id else doctorId
            // A null doctors list leaves workerDoctors empty, since it was cleared above.
            worker.doctors?.forEach { item ->
                pre.workerDoctors.add(item.id)
            }
            // init runs before the setters below, which then supply the branch, doctor, worker and
            // default service kind.
            receptionRecordModel.init()
            receptionRecordModel.setPredefinedValues(pre)
            receptionRecordModel.setBranchId(branchId)
            receptionRecordModel.setSelectedDoctor(selectedDoctor)
            receptionRecordModel.setSelectedWorker(WorkerMapper.modelToHtpp(worker))
            receptionRecordModel.setDefaultServiceKind()
            selectUserModel.showSelectUser {
                // inclusive = false keeps "list" on the stack and drops "info" if it is open, so
                // returning lands on the list.
                controller.popBackStack("list", inclusive = false)
                onNavigateToRecord()
            }
        }
    }

    NavHost(
        controller,
        startDestination = "list",
        Modifier.background(Color.White)
    ) {
        composable("list") {
            WorkersListPage(
                clinicId = clinicId,
                branchId = branchId,
                extra = doctorId,
                isLoading = firstRender,
                onRecord = onRecord,
                onShowWorker = {
                    workersModel.setSelectedWorker(it)
                    controller.navigate("info")
                },
                listState = listState
            )
        }
        // Pushing slides in from half the width, and popping slides back out by half. The list
        // slides and fades on the other side.
        composable(
            "info",
            enterTransition = { slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn() },
            popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut() },
            exitTransition = { slideOutHorizontally() + fadeOut() },
            popEnterTransition = { slideInHorizontally() + fadeIn() }
        ) {
            val worker: WorkerDataModel? = selectedWorker
            // Until the model holds a selected worker, only a loading indicator is shown.
            if (worker == null) {
                FullScreenLoadingIndicator()
            } else {
                WorkerInfo(
                    worker = worker,
                    onRecord = onRecord,
                    onHome = {
                        controller.popBackStack()
                    }
                )
            }
        }
    }
}
