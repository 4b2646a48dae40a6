/*
 * Renders a clinic's searchable list of doctors and the rows inside it. ClinicDoctorsPage reads
 * the filtered doctors, the loading flag, the filter text and the error from an activity-scoped
 * DoctorsViewModel. Typing in the search field calls setFilter, and the list recomposes from the
 * filteredDoctors flow. Each row is drawn by DoctorItem, which hands the tapped doctor back
 * through onShowDoctor, while errors appear as a toast and are then cleared in the view model.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.ClinicCall
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
internal fun DoctorItem(model: DoctorDisplayModel, onClick: (DoctorModel) -> Unit) {
    // The whole row is the tap target, and the callback receives the wrapped DoctorModel rather
    // than the display model, so callers navigate with the domain object.
    Row(modifier = Modifier
        .fillMaxWidth()
        .clickable { onClick(model.doctor) }
        .padding(horizontal = 20.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        // Weight 0.9 lets the text column take the remaining width while the arrow image keeps its
        // natural size at the end of the row.
        Column(modifier = Modifier.weight(0.9f)) {
            Text(text = model.name)
            // With an empty services list neither the spacer nor any secondary lines are drawn, so
            // such a doctor shows only the name; otherwise each service gets its own 12sp line.
            model.services.takeIf { services -> services.isNotEmpty() }?.let { services ->
                Spacer(modifier = Modifier.height(5.dp))
                services.forEach { service ->
                    Text(
                        text = service,
                        color = colorResource(id = R.color.colorTextSecondary),
                        fontSize = 12.sp
                    )
                }
            }
        }
        Image(painter = painterResource(id = R.drawable.arr), contentDescription = null)
    }
}

/**
 * \brief Страница выбора специализаций в медицинской организации
 * \param[in] onShowDoctor Обработчик события показа страницы врача
 * \param[in] onShowUserSelect Обработчик события для смены обеспеченного
 */
@Composable
fun ClinicDoctorsPage(medorgId: Int, branchId: Int, onShowDoctor: (DoctorModel) -> Unit, onShowUserSelect: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity

    // Scoping to the activity instead of the navigation entry means the filter and loaded list are
    // shared with any screen requesting DoctorsViewModel in the same activity and persist when
    // this page is left and reopened.
    val doctorsModel: DoctorsViewModel = viewModel(viewModelStoreOwner = activity)
    val doctors by doctorsModel.filteredDoctors.collectAsState()
    val isLoading by doctorsModel.isLoading.collectAsState()
    val filter by doctorsModel.filter.collectAsState()
    val error by doctorsModel.error.collectAsState()

    // remember has no keys, so the default clinic is fetched once while this page stays in
    // composition; a branchId of 0 skips the lookup and hides the branch row below.
    val clinic = remember { if (branchId == 0) null else ClinicRepository.getInstance(activity).getDefaultClinic() }

    // Keyed on error: a non-null value shows one toast, then resetError returns the key to null,
    // so a later error runs the effect again instead of being skipped as an unchanged key.
    LaunchedEffect(error) {
        if (error != null) {
            activity.runOnUiThread { Toast.makeText(
                activity,
                "Не удалось обновить данные",
                Toast.LENGTH_LONG
            ).show() }
            doctorsModel.resetError()
        }
    }

    val source = remember { MutableInteractionSource() }
    // The empty click handler with no indication makes the page absorb taps on its blank areas
    // without drawing a ripple.
    Column(modifier = Modifier
        .fillMaxSize()
        .clickable(interactionSource = source, indication = null) {}) {
        Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
            PageHeader(text = "Специальности", onAvatarClick = onShowUserSelect)
            Column(modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                clinic?.let {
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        Image(painter = painterResource(id = R.drawable.logo_small), contentDescription = null, modifier = Modifier.size(21.dp))
                        // Shows the name of the branch that getLocalBranchAt returns for branchId
                        // from the clinic loaded above.
                        Text(text = it.getLocalBranchAt(branchId).name, fontSize = 16.sp)
                    }
                }
                TextEdit(
                    value = filter,
                    onValueChange = { doctorsModel.setFilter(it) },
                    placeholder = { ClinicDoctorsPageSearchPlaceholder() },
                    leadingIcon = { ClinicDoctorsPageSearchIcon() },
                    contentPadding = PaddingValues(10.dp)
                ) // Фильтр
            }
        }
        ListBorder() // Граница контента

        // Список специализаций
        if (isLoading) FullScreenLoadingIndicator()
        else LazyColumn {
            items(doctors) { doctorModel ->
                DoctorItem(model = doctorModel, onClick = onShowDoctor)
                HorizontalDivider(thickness = 1.dp, color = colorResource(id = R.color.colorDisabled))
            }
            // The call block is appended after all doctor rows and still appears when the filter
            // leaves no doctors, for example on a search with no matches.
            item {
                ClinicCall(medorgId, branchId)
            }
        }
        ListBottom()
    }
}
