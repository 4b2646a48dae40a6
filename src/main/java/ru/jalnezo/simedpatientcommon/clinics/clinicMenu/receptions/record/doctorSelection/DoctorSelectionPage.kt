/*
 * Renders the doctor-and-branch step of the reception booking flow, keeping a local selection that
 * is written to the shared ReceptionRecordViewModel only when the user presses the next button.
 * Both view models are scoped to the activity, so loaded lists and earlier choices carry over
 * between pages of the flow. Data moves in a chain: the doctor list loads, finishing that load
 * picks a doctor, the picked doctor triggers a load of its branches, and finishing that picks a
 * branch. The isFirstLoading flag keeps the reactive effects from issuing duplicate loads during
 * the first pass. Leaving the page through the header clears the shared selection and resets the
 * local view model.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.DropdownMenu
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

/**
 * Page composable for choosing a doctor and a branch; clinicId selects both the clinic whose
 * branch count decides whether the branch picker is shown and the clinic whose doctors and
 * branches are loaded.
 */
@Composable
fun DoctorSelectionPage(clinicId: Int = 0, onNext: () -> Unit, onBack: () -> Unit) {
    // The cast requires the host to be a ComponentActivity; the same object serves as view-model
    // store owner and as the Toast context.
    val context = LocalContext.current as ComponentActivity
    // Activity scoping means this instance is the one the other pages of the booking flow read and
    // write.
    val vmDataModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = context)
    val myModel = viewModel<DoctorSelectionViewModel>(viewModelStoreOwner = context)
    val doctorList by myModel.doctors.collectAsState()
    val branchList: List<BranchReceptionRecordModel> by myModel.branches.collectAsState()
    val isLoadingDoctors by myModel.isDoctorsLoading.collectAsState()
    val isLoadingBranches by myModel.isBranchesLoading.collectAsState()
    val errorDoctorsLoading by myModel.doctorsError.collectAsState()
    val isOnlineVisit by vmDataModel.remoteFlag.collectAsState()
    val selectedWorker by vmDataModel.selectedWorker.collectAsState()

    var doctorsExpanded by remember { mutableStateOf(false) }

    // Seeded once from the shared model, so returning to this page restores the earlier choice;
    // later edits stay local until Next commits them.
    var selectedDoctor by remember { mutableStateOf(vmDataModel.selectedDoctor.value) }
    var selectedBranch by remember { mutableStateOf(vmDataModel.selectedBranch.value) }

    // Stays true until the doctor-loading effect has handled its first pass; the visit-type,
    // branch and doctor effects skip their work while it is true.
    var isFirstLoading by remember { mutableStateOf(true) }

    //Если у клиники одно отделение, то блок выбора отделения не показываем
    val isSingleBranch = remember {
        // A missing clinic or branch list makes the comparison null == 1, which is false, so the
        // branch picker is shown; remember has no key, so the value is not recomputed if clinicId
        // changes.
        ClinicRepository
            .getInstance(context)
            .getClinic(clinicId)
            ?.Branches
            ?.size == 1
    }

    val pageNumber = remember { vmDataModel.currentPageIndex }

    // Remembered so the header and BackHandler receive one stable lambda; the ids are reset to -1
    // before onBack runs so the previous page sees a cleared selection.
    val onBackPressed = remember {
        {
            //Сбрасываем все выбранные параметры
            vmDataModel.setSelectedDoctor(null)
            vmDataModel.setSelectedBranch(null)
            vmDataModel.setDoctorId(-1)
            vmDataModel.setBranchId(-1)
            vmDataModel.setRemoteFlag(false)

            myModel.reset()

            onBack()
        }
    }

    // Rebuilt on each recomposition, so it reads the current selectedBranch and selectedWorker.
    // The branch id stays 0 unless a predefined branch exists: predefined 7 with nothing selected
    // gives 7, and a selected branch 3 gives 3.
    val loadDoctors: () -> Unit = {
        var branchId: Int = 0

        if (vmDataModel.predefinedValues.branchId > 0) {
            branchId = selectedBranch?.id ?: vmDataModel.predefinedValues.branchId.coerceAtLeast(0)
        }

        myModel.loadDoctors(
            clinicId,
            branchId,
            vmDataModel.receptionKind,
            vmDataModel.serviceKind,
            selectedWorker
        )
    }

    //Получаем список врачей при запуске страницы
    LaunchedEffect(Unit) { loadDoctors() }

    //Получаем список врачей при изменении типа приёма (очный / онлайн)
    LaunchedEffect(isOnlineVisit) {
        // Skipped on the first run because the Unit effect above already requested the initial
        // list.
        if (!isFirstLoading)
            loadDoctors()
    }

    //Получаем список врачей при изменении отделения (только если отделение задано заранее)
    LaunchedEffect(selectedBranch) {
        if (!isFirstLoading) {
            // Without a predefined branch the doctor request always uses branch 0, so a branch
            // change gives nothing new to reload.
            if (vmDataModel.predefinedValues.branchId > 0) {
                loadDoctors()
            }
        }
    }

    //Если врачи загрузились выбираем ранее выбранного или первого в списке
    LaunchedEffect(isLoadingDoctors) {
        // Reruns whenever the flag changes and proceeds only when it reads false, so each
        // completed load is handled once.
        if (isLoadingDoctors) {
            return@LaunchedEffect
        }

        if (doctorList.isNotEmpty()) {
            // Example: a previously chosen doctor with id 5 that is still in the list is kept; if
            // id 5 is gone, the first doctor is taken.
            val doctor = doctorList.firstOrNull { it.id == selectedDoctor?.id } ?: doctorList[0]

            //Если ранее выбранный врач совпадает с тем, что пришел с апи,
            //то обновляем и отделения тоже
            if (selectedDoctor != null && doctor.id == selectedDoctor!!.id) {
                myModel.loadBranches(
                    clinicId,
                    doctor.id,
                    vmDataModel.receptionKind,
                    selectedWorker
                )
            }

            selectedDoctor = doctor
        } else {
            // With no doctors the branch list is cleared and the doctor reset, which keeps Next
            // disabled.
            myModel.setBranchesNoData()
            selectedDoctor = null
        }

        // From here on the visit-type, branch and doctor effects react to user changes.
        isFirstLoading = false
    }

    //Если отделения загрузились выбираем ранее выбранное или первое в списке
    LaunchedEffect(isLoadingBranches) {
        if (isLoadingBranches)
            return@LaunchedEffect

        // Order of preference: the current selection matched by id, or the predefined branch id
        // when nothing is selected, then the first branch, or null for an empty list. Example:
        // nothing selected, predefined 4, list ids [2, 4] gives 4; predefined 0 gives 2.
        val selectedBranchId = if (selectedBranch == null) {
            branchList.firstOrNull { it.id == vmDataModel.predefinedValues.branchId }
        } else {
            branchList.firstOrNull { it.id == selectedBranch!!.id }
        }

        selectedBranch = selectedBranchId
            ?: branchList.getOrNull(0)
    }

    //Если врач изменился, то обновляем его отделения
    LaunchedEffect(selectedDoctor) {
        // During the first pass the doctor-loading effect decides on its own whether to load
        // branches.
        if (isFirstLoading)
            return@LaunchedEffect

        if (selectedDoctor != null) {
            myModel.loadBranches(
                clinicId,
                selectedDoctor!!.id,
                vmDataModel.receptionKind,
                selectedWorker
            )
        }
    }

    //Если врач выбран и отделение выбрано разрешаем далее
    val enableNext = (selectedBranch != null && selectedDoctor != null)

    // Passing false disables the handler, so the system back gesture is not intercepted and only
    // the header action runs the reset.
    BackHandler(false, onBackPressed)

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RecordPageHeader(
            pageNumber,
            "Выбор специальности",
            onActionClick = onBackPressed
        )

        //Блок с именем выбранного работника и выбором типа приёма
        Column(
            modifier = Modifier.padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The name row appears only when a worker has been chosen earlier in the flow.
            selectedWorker?.let {
                Text(
                    text = it.name,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Text(
                text = "Выберите тип приёма:",
                color = colorResource(R.color.colorBlackText)
            )

            // The string resource ids act both as labels and as option values; the selected option
            // is derived from the shared remote flag.
            val resIds = listOf(R.string.reception_kind_offline, R.string.reception_kind_online)

            RadioButtonGroup(
                resIds,
                isRtl = true,
                onOptionSelected = {
                    vmDataModel.setRemoteFlag(it == R.string.reception_kind_online)

                    if (vmDataModel.predefinedValues.branchId <= 0) {
                        // Clearing a non-predefined branch lets the branch effect pick afresh once
                        // the new lists arrive, instead of keeping one chosen for the other visit
                        // type.
                        selectedBranch = null
                    }
                },
                selectedOption = if (isOnlineVisit) R.string.reception_kind_online else R.string.reception_kind_offline
            )
        }

        //Выводим ErrorMsg если что-то пошло не так при получении списка врачей
        Column(
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Выберите специалиста, к которому желаете записаться на приём:",
                color = colorResource(R.color.colorBlackText)
            )

            // A load error takes priority over the empty message, and while doctors are loading
            // the disabled dropdown with a spinner is shown even if the list is still empty.
            if (errorDoctorsLoading != null) {
                PrimaryTextError(
                    text = "Не удалось загрузить список специальностей. Проверьте подключение к интернету."
                )
            } else if (!isLoadingDoctors && doctorList.isEmpty()) {
                PrimaryTextError(
                    text = "Нет доступных специалистов"
                )
            } else {
                ExposedDropdownMenuBox(
                    doctorsExpanded,
                    onExpandedChange = {
                        if (isLoadingDoctors)
                            return@ExposedDropdownMenuBox

                        doctorsExpanded = !doctorsExpanded
                    }
                ) {
                    // A read-only text field anchors the menu and shows the chosen doctor's name,
                    // or the placeholder when none is chosen.
                    TextEdit(
                        selectedDoctor?.name ?: "",
                        {},
                        Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        readOnly = true,
                        enabled = !isLoadingDoctors,
                        disabledBackgroundColor = Color.Transparent,
                        verticalAlignment = Alignment.CenterVertically,
                        placeholder = { Text("Выберите специалиста") },
                        trailingIcon = {
                            if (isLoadingDoctors)
                                LoadingIndicator()
                            else
                                ExposedDropdownMenuDefaults.TrailingIcon(doctorsExpanded)
                        },
                        contentPadding = PaddingValues(10.dp)
                    )

                    ExposedDropdownMenu(
                        doctorsExpanded,
                        { doctorsExpanded = false },
                        modifier = Modifier.cropDropdown(doctorList)
                    ) {
                        doctorList.forEach {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = it.name,
                                        fontWeight = FontWeight.Normal
                                    )
                                },
                                onClick = {
                                    doctorsExpanded = false

                                    if (it != selectedDoctor) {
                                        // Setting a new doctor triggers the doctor effect, which
                                        // loads that doctor's branches; an unchanged pick does
                                        // nothing.
                                        selectedDoctor = it

                                        if (vmDataModel.predefinedValues.branchId <= 0) {
                                            selectedBranch = null
                                        }
                                    }
                                },
                                modifier = Modifier.background(Color.White)
                            )
                        }
                    }
                }
            }

            if (!isSingleBranch) {
                Text(
                    text = "Выберите клинику, в которую желаете записаться на приём:",
                    color = colorResource(R.color.colorBlackText)
                )

                // The dropdown reads the branch flows directly; loadingOverride shows it as
                // loading while doctors load, since branches depend on the chosen doctor, and it
                // stays enabled during that load or when doctors exist.
                DropdownMenu(
                    itemsFlow = myModel.branches,
                    errorFlow = myModel.branchesError,
                    isLoadingFlow = myModel.isBranchesLoading,
                    value = selectedBranch?.name ?: "",
                    onSelect = { selectedBranch = it },
                    placeholder = "Выберите клинику",
                    getName = { it.name },
                    loadingOverride = isLoadingDoctors,
                    enabled = isLoadingDoctors || doctorList.isNotEmpty(),
                    emptyText = "Нет доступных клиник",
                    errorText =
                        "Не удалось загрузить список клиник. Проверьте подключение к интернету.",
                    innerPadding = PaddingValues(10.dp)
                )
            }

            Spacer(Modifier.weight(1f))

            // Commits the local branch and doctor to the shared model only here; the 0 fallbacks
            // apply only to null values, which enableNext already keeps from reaching this point.
            PrimaryButtonSmall(
                "Далее",
                Modifier.align(Alignment.CenterHorizontally),
                onClick = {
                    if (isLoadingDoctors || isLoadingBranches) {
                        // Shows the toast on the UI thread; the click is ignored so no half-loaded
                        // selection is committed.
                        context.runOnUiThread {
                            Toast.makeText(
                                context,
                                "Дождитесь окончания загрузки",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        return@PrimaryButtonSmall
                    }

                    vmDataModel.setSelectedBranch(selectedBranch)
                    vmDataModel.setBranchId(selectedBranch?.id ?: 0)

                    vmDataModel.setSelectedDoctor(selectedDoctor)
                    vmDataModel.setDoctorId(selectedDoctor?.id ?: 0)

                    onNext()
                },
                enabled = enableNext
            )
        }
    }
}
