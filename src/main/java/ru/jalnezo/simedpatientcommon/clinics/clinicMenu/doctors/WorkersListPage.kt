/*
 * Builds the screen that lists a clinic's workers, with a doctor dropdown above the list. User,
 * doctor and worker state come from view models scoped to the hosting activity, so these instances
 * are shared with the activity's other screens and outlive this composable. Picking a dropdown
 * entry calls the view model's setSelectedDoctorId, and the list below renders whatever the
 * filteredWorkers flow holds. Until an active user exists, only a full-screen loading indicator is
 * drawn. Record and detail actions are handed back to the caller through the two callbacks.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.service.ListBottom
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

/**
 * The caller owns listState, so the scroll position belongs to whoever hosts this page. When the
 * caller's isLoading is true, the list is not composed at all and only the loading overlay
 * appears.
 */
@Composable
fun WorkersListPage(
    clinicId: Int,
    branchId: Int,
    extra: Int,
    isLoading: Boolean,
    onRecord: (wd: WorkerDataModel) -> Unit,
    onShowWorker: (wd: WorkerDataModel) -> Unit,
    listState: LazyListState
){
    // The cast throws unless the composition's context is itself a ComponentActivity. This page
    // therefore has to be hosted directly in one.
    val activity = (LocalContext.current as ComponentActivity)
    // Passing the activity as the store owner returns the same view model instances that other
    // composables of this activity get.
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val model = viewModel<WorkersViewModel>(viewModelStoreOwner = activity)
    // remember has no keys, so this is computed once per entry into composition. A later change of
    // branchId does not refresh it. With branchId 0 it stays null and the branch header is
    // skipped.
    val clinic = remember {
        if(branchId != 0)
            ClinicRepository.getInstance(activity).getDefaultClinic()
        else null
    }
    // Created once and handed to every WorkerItem, so rows do not each look up their own service.
    val service = remember { ApiClient.getService(activity) }
    val user by userModel.activeUser.collectAsState()
    var expanded by remember { mutableStateOf(false) }

    val doctors by model.doctors.collectAsState()
    val workers by model.filteredWorkers.collectAsState()
    val error by model.error.collectAsState()
    val selectedDoctor by model.selectedDoctor.collectAsState()
    val isWorkersLoading by model.isWorkersLoading.collectAsState()
    val isDoctorsLoading by model.isDoctorsLoading.collectAsState()

    // The dropdown can be used only once doctors have finished loading and no error is set.
    val isDoctorSelectEnabled = !isDoctorsLoading && error == null

    // Copying the delegated state into a local val lets the null check smart-cast it below.
    val currentUser = user
    if(currentUser == null){
        FullScreenLoadingIndicator()
        return
    }

    // A clickable with no indication and an empty handler makes the page consume taps silently
    // instead of passing them to whatever lies beneath.
    Column(modifier = Modifier
        .fillMaxSize()
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {})){
        Column(modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)) {

            PageHeader("Врачи")

            Column(modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)){
                if(clinic != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.logo_small),
                            contentDescription = null,
                            modifier = Modifier.size(21.dp)
                        )
                        Text(text = clinic.getLocalBranchAt(branchId).name, fontSize = 16.sp)
                    }
                }
                // The toggle is ignored while the field is disabled, so taps during loading or
                // after an error leave the menu closed.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = {
                        if(isDoctorSelectEnabled)
                            expanded = !expanded
                    }) {
                    // The field is display-only: onValueChange drops input, so its text always
                    // mirrors selectedDoctor.name. While doctors load, the trailing icon becomes a
                    // spinner.
                    TextEdit(
                        value = selectedDoctor.name,
                        onValueChange = {},
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth(),
                        enabled = isDoctorSelectEnabled,
                        disabledBackgroundColor = Color.Transparent,
                        trailingIcon = {
                            if(isDoctorsLoading)
                                LoadingIndicator()
                            else
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded)
                        },
                        contentPadding = PaddingValues(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        singleLine = true,
                        placeholder = ComposableSingletonsWorkersListPage.specialityPlaceholder,
                        leadingIcon = {},
                    )
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier.cropDropdown(doctors)
                    ) {
                        for(worker in doctors){
                            // The menu is closed before the selection is handed to the view model,
                            // so a pick never leaves it open.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = worker.name,
                                        fontWeight = FontWeight.Normal
                                    )
                                },
                                onClick = {
                                    expanded = false
                                    model.setSelectedDoctorId(worker.id)
                                },
                                modifier = Modifier.background(Color.White)
                            )
                            HorizontalDivider(thickness = 1.dp, color = colorResource(id = R.color.colorDisabled))
                        }
                    }
                }
            }

            ListBorder()

            // Any error replaces both the list and the loading overlay with a fixed message.
            if(error == null) {
                Box(contentAlignment = Alignment.TopStart) {
                    if (!isLoading) {
                        LazyColumn(state = listState) {
                            // workerId serves as the stable item key, so it must be unique across
                            // the list, because LazyColumn rejects duplicate keys.
                            items(workers, key = { it.workerId }) {
                                // A negative doctor id is clamped to 0 before reaching each row.
                                // For example, an id of -1 becomes 0, while an id of 7 passes
                                // through unchanged.
                                val selectedDoctorId = if (selectedDoctor.id < 0) 0 else selectedDoctor.id
                                WorkerItem(
                                    it,
                                    branchId,
                                    selectedDoctorId,
                                    service,
                                    onRecord = onRecord,
                                    onClick = { onShowWorker(it) }
                                )
                                HorizontalDivider(thickness = 1.dp, color = colorResource(id = R.color.colorDisabled))
                            }
                            // The clinic-call entry is appended after the last worker only once
                            // worker loading has finished, so it never shows below a partial list.
                            if (!isWorkersLoading) item { ClinicCall(clinicId, branchId) }
                        }
                    }
                    // Inside the Box the overlay is drawn over the list while workers load. When
                    // the caller's isLoading is set, the overlay is drawn alone.
                    if (isWorkersLoading || isLoading)
                        FullScreenLoadingIndicator()
                }
            }
            else{
                PrimaryTextError(
                    text = "Не удалось загрузить список врачей. Попробуйте повторить позднее",
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    textAlign = TextAlign.Center
                )
            }

            // Drawn in both the list and the error branch, so the page always ends with the same
            // footer.
            ListBottom()
        }
    }
}
