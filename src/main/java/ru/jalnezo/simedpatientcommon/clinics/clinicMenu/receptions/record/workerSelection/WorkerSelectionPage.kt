/*
 * Compose screen of the booking flow where the user picks a doctor, and first a branch when
 * useBranchSelect is set and the clinic doesn't have exactly one branch. ReceptionRecordViewModel
 * holds the booking state that outlives this page, while WorkerSelectionViewModel exposes the
 * branch and worker lists with their loading and error flows. In branch-select mode, the first
 * composition seeds the booking state and requests branches. When loading ends, a branch is
 * picked, and each change of branch requests workers again. Next writes the chosen worker (and
 * branch) into the reception view model before onNext, while back clears them.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerInfo
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkerSelectionPage(
    useBranchSelect: Boolean = false,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // The context must be a ComponentActivity, or the cast throws; the activity also serves as the
    // ViewModelStoreOwner below.
    val activity = LocalContext.current as ComponentActivity
    val apiService = remember { ApiClient.getService(activity) }

    // Both view models are scoped to the activity rather than to this page, so every lookup with
    // the same activity gets the same instance and the state outlives this composable.
    val receptionViewModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)
    val viewModel = viewModel<WorkerSelectionViewModel>(viewModelStoreOwner = activity)

    val workers = viewModel.workers.collectAsState()
    val branches = viewModel.branches.collectAsState()
    val selectedDoctorError = viewModel.error.collectAsState()
    val branchesError = viewModel.branchesError.collectAsState()
    val isWorkerLoading = viewModel.isWorkersLoading.collectAsState()
    val isBranchesLoading = viewModel.isBranchesLoading.collectAsState()
    val doctorId = receptionViewModel.doctorId.collectAsState()

    // Read once on first composition; it is the fallback branch id for loading workers when no
    // branch is selected.
    val currentBranchId = remember { receptionViewModel.initialSelectedBranchId }
    // Ids of services picked earlier, read once; when empty, the worker request falls back to the
    // predefined services.
    val currentServiceIds = remember { receptionViewModel.selectedServices.value?.map { it.id } ?: emptyList() }
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    // Starts from the worker already stored in the reception view model, otherwise from
    // predefinedValues.workerId; Next is enabled only while this is above zero.
    val selectedDoctorIdState = remember {
        mutableIntStateOf(
            receptionViewModel.selectedWorker.value?.id
                ?: receptionViewModel.predefinedValues.workerId
        )
    }
    var selectedDoctorId by selectedDoctorIdState
    // True only when the clinic is found and has exactly one branch; a missing clinic yields
    // false, so the branch chooser still shows.
    val singleBranch = remember { ClinicRepository.getInstance(activity).getClinic(receptionViewModel.clinicId.value)?.Branches?.size == 1 }
    // Local copy of the branch choice; the reception view model only receives it when Next is
    // pressed in branch-select mode.
    val selectedBranch = remember { mutableStateOf(receptionViewModel.selectedBranch.value) }
    // A non-null worker opens the details sheet below; dismissing resets it to null.
    val showDoctorBottomSheet = remember { mutableStateOf<WorkerDataModel?>(null) }

    val currentPageIndex = remember { receptionViewModel.currentPageIndex }

    // Remembered so the same lambda goes to BackHandler and to the header's action; it clears the
    // worker, and in branch-select mode the branch, before leaving.
    val onBackInternal = remember {
        {
            receptionViewModel.setSelectedWorker(null)
            if (useBranchSelect)
                receptionViewModel.setSelectedBranch(null)
            onBack()
        }
    }
    BackHandler(onBack = onBackInternal)

    // In branch-select mode, seeds the booking state before branches are requested. An
    // organisation id of zero or below falls back to DataPathDefault. A negative predefined doctor
    // id is clamped to 0. reception_kind 2 sets the remote flag.
    LaunchedEffect(Unit) {
        if (useBranchSelect) {
            val defaultDoctorId = receptionViewModel.predefinedValues.doctorId.coerceAtLeast(0)
            receptionViewModel.setMedorganizationId(
                receptionViewModel.predefinedValues.medorgId.takeIf { it > 0 } ?: DataPathDefault.clinicIdLoadFromXml(activity)
            )
            receptionViewModel.setDoctorId(defaultDoctorId)
            receptionViewModel.setRemoteFlag(receptionViewModel.predefinedValues.reception_kind == 2)
            viewModel.loadBranches(
                clinicId = receptionViewModel.clinicId.value,
                doctorId = defaultDoctorId,
                receptionKind = receptionViewModel.receptionKind
            )
        }
    }

    // Once branches are loaded, pick the initial branch, falling back to the first one
    LaunchedEffect(isBranchesLoading.value) {
        // Example: initialSelectedBranchId 7 with branches 3 and 7 selects 7; if 7 is absent or
        // the id is 0, the first branch is used, and an empty list leaves null.
        if (!isBranchesLoading.value) {
            val initialBranchId = receptionViewModel.initialSelectedBranchId
            if (initialBranchId > 0 )
                selectedBranch.value = branches.value.find { it.id == initialBranchId }
            if (selectedBranch.value == null) {
                selectedBranch.value = branches.value.firstOrNull()
            }
        }
    }

    // Keyed on the selected branch, so every branch change reloads workers. In branch-select mode
    // nothing loads until a branch exists; otherwise it loads at once, with currentBranchId when
    // no branch is set. doctorId is read when the effect starts and is not a key.
    LaunchedEffect(selectedBranch.value) {
        if (!useBranchSelect || selectedBranch.value != null) {
            viewModel.loadWorkers(
                clinicId = receptionViewModel.clinicId.value,
                branchId = selectedBranch.value?.id ?: currentBranchId,
                doctorId = doctorId.value,
                receptionKind = receptionViewModel.receptionKind,
                services = currentServiceIds.takeIf { currentServiceIds.isNotEmpty() } ?: receptionViewModel.predefinedValues.services?.map { it.id }
            )
        }
    }

    // The sheet exists only while a worker is set in showDoctorBottomSheet.
    showDoctorBottomSheet.value?.let {
        ModalBottomSheet(
            onDismissRequest = { showDoctorBottomSheet.value = null },
            containerColor = Color.White
        ) {
            WorkerInfo(it, false)
            // Extra bottom space is 35 dp above Android Q and 60 dp on Q or older, followed by
            // room for the navigation bar.
            Spacer(Modifier.height((if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 35 else 60).dp))
            Spacer(Modifier.navigationBarsPadding())
        }
    }

    Column {
        RecordPageHeader(
            number = currentPageIndex,
            title = "Выбор врача",
            onActionClick = onBackInternal
        )
        // The branch chooser is hidden outside branch-select mode and for single-branch clinics,
        // where the branch-loading effect picks the only branch.
        if (useBranchSelect && !singleBranch) {
            Column(Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp)) {
                Text(
                    text = "Выберите клинику, в которую желаете записаться на прием:",
                    color = colorResource(R.color.colorBlackText)
                )
                Spacer(Modifier.height(10.dp))
                // A branch load failure replaces the dropdown with an error; the same error also
                // disables Next and shows the empty message in the list.
                if (branchesError.value != null) {
                    PrimaryTextError("Не удалось загрузить список клиник. Проверьте подключение к интернету.")
                } else {
                    // Toggling is ignored while branches load, so the menu can't open until the
                    // list is in.
                    ExposedDropdownMenuBox(
                        expanded = expanded,
                        onExpandedChange = { if (!isBranchesLoading.value) expanded = !expanded }
                    ) {
                        TextEdit(
                            selectedBranch.value?.name ?: "",
                            onValueChange = {},
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            disabledBackgroundColor = Color.Transparent,
                            verticalAlignment = Alignment.CenterVertically,
                            readOnly = true,
                            placeholder = { TextEditPlaceholder() },
                            trailingIcon = { BranchSelectorTrailingIcon(isBranchesLoading, expandedState)() },
                            contentPadding = PaddingValues(10.dp)
                        )
                        ExposedDropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false },
                            modifier = Modifier.cropDropdown(branches.value)
                        ) {
                            // The State holders themselves are passed rather than their values, so
                            // the content works on the same selection and expanded state this page
                            // reads; the returned lambda runs in the menu's scope.
                            BranchDropdownMenuContent(branches, expandedState, selectedBranch, selectedDoctorIdState)(this)
                        }
                    }
                }
            }
        }
        Text(
            text = "Выберите врача, к которому желаете записаться на прием:",
            modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp),
            color = colorResource(R.color.colorBlackText)
        )
        // Weight gives the list the height left between the header texts and the button row.
        Box(
            modifier = Modifier.weight(0.9f)
        ) {
            LazyColumn {
                // One item per worker; WorkerItemsContent gets the whole list and is invoked with
                // the item scope and the index, sharing the selection and sheet state.
                items(workers.value.size) {
                    WorkerItemsContent(
                        workers.value,
                        currentBranchId,
                        apiService,
                        currentServiceIds,
                        selectedBranch,
                        doctorId,
                        selectedDoctorIdState,
                        showDoctorBottomSheet
                    )(this, it)
                }
                // && binds before ||, so the message is appended when loading finished with no
                // workers, and also whenever branches failed to load.
                if (!isWorkerLoading.value && workers.value.isEmpty() || branchesError.value != null)
                    item { WorkersEmptyMessage() }
            }
            // A worker load error covers the list with a white full-size message; the spinner
            // shows only when neither load error is set.
            if (selectedDoctorError.value != null)
                PrimaryTextError(
                    text = "Не удалось загрузить список врачей. Проверьте подключение к интернету.",
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .wrapContentSize(),
                    textAlign = TextAlign.Center
                )
            else if (isWorkerLoading.value && branchesError.value == null) {
                FullScreenLoadingIndicator()
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Example: with predefined workerId 0 and nothing tapped, the id stays 0 and the
            // button stays disabled.
            val isNextButtonEnabled = selectedDoctorId > 0
                            && selectedDoctorError.value == null
                            && branchesError.value == null
            PrimaryButtonSmall(
                text = "Далее",
                enabled = isNextButtonEnabled
            ) {
                // Nothing happens if the selected id isn't in the current list, such as a
                // predefined id missing from the loaded branch. The branch is stored before the
                // worker, and only in branch-select mode.
                workers.value.find { it.workerId == selectedDoctorId }?.let {
                    if (useBranchSelect) {
                        selectedBranch.value?.let { receptionViewModel.setBranchId(it.id) }
                        receptionViewModel.setSelectedBranch(selectedBranch.value)
                    }
                    // The list model is converted with WorkerMapper.modelToHtpp before it is
                    // stored as the selected worker.
                    receptionViewModel.setSelectedWorker(WorkerMapper.modelToHtpp(it))
                    onNext()
                }
            }
        }
    }
}

// The branch field's placeholder
@Composable
private fun TextEditPlaceholder() {
    PlaceholderText("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0444\u0438\u043b\u0438\u0430\u043b")
}

// Shown in place of the list when no workers were found; fillMaxSize followed by wrapContentSize
// centres the text in the available space.
@Composable
private fun LazyItemScope.WorkersEmptyMessage() {
    Text(
        "\u0412\u0440\u0430\u0447\u0438 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b",
        modifier = Modifier.fillMaxSize().wrapContentSize(),
        color = colorResource(R.color.placeholderText),
        textAlign = TextAlign.Center
    )
}
