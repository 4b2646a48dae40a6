/*
 * Draws the service list for a selected doctor. DoctorServicesPage reads the doctor, the filtered
 * services, the filter text, the error and the loading flag from an activity-scoped
 * DoctorServicesViewModel. It shows a header, a search field, a button leading to the doctor list,
 * and a lazy list of ServiceItem rows that ends with GoBackButton. Typing in the search field
 * calls setFilter, and the list redraws from whatever filteredServices emits. Navigation goes
 * through the four lambdas the caller passes in; the page itself only shows a toast when an error
 * appears.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * Fills its space with a gray background and centers one full-width button at the top. The page
 * places it as the last item of the service list.
 */
@Composable
fun GoBackButton(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
            .padding(30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SecondaryButton(
            text = "На главную",
            fillMaxWidth = true,
            onClick = onClick,
        )
    }
}

/**
 * Draws one tappable row for a service. Tapping anywhere in the row passes the whole ServiceModel
 * to onClick.
 */
@Composable
fun ServiceItem(service: ServiceModel, onClick: (ServiceModel) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                onClick(service)
            }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this column has a weight, so it takes all the width the arrow image leaves free.
        Column(
            modifier = Modifier
                .weight(0.9f)
                .padding(top = 1.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PrimaryText(service.name)

            // The code line appears only when code is non-null and non-empty, so a row can show
            // just the name.
            service.code?.let {
                if (it.isNotEmpty())
                    Text(
                        text = it,
                        color = colorResource(R.color.colorTextSecondary),
                        fontSize = 12.sp
                    )
            }
            // The price is hidden when it is zero or negative. Locale.US fixes a dot as the
            // decimal separator, so 1500.5 prints as "Стоимость 1500.50 ₽" whatever the device
            // locale.
            if (service.price > 0.0)
                PrimaryBoldText(
                    String.format(
                        Locale.US,
                        "Стоимость %.2f ₽",
                        service.price
                    )
                )
        }
        // A decorative arrow with no content description, so accessibility services skip it.
        Image(
            painter = painterResource(id = R.drawable.arr),
            contentDescription = null,
        )
    }
}

@Composable
fun DoctorServicesPage(
    onShowWorkers: (Int) -> Unit,
    onShowService: (ServiceModel) -> Unit,
    onShowUserSelect: () -> Unit,
    onNavigateBack: () -> Unit
) {
    // The cast throws if the composition is not hosted directly by a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    // Using the activity as the store owner makes every screen in this activity share one model
    // instance, so the selection and filter outlive navigation between screens.
    val model: DoctorServicesViewModel = viewModel(viewModelStoreOwner = activity)
    val doctor by model.selectedDoctor.collectAsState()
    val services by model.filteredServices.collectAsState()
    val filter by model.filter.collectAsState()
    val error by model.error.collectAsState()
    val isLoading by model.isLoading.collectAsState()

    // Runs again each time error changes. Resetting it first sets it back to null, so that rerun
    // does nothing and a single error shows only one toast.
    LaunchedEffect(error) {
        if (error != null) {
            model.resetError()
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Не удалось обновить список услуг",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        PageHeader(
            text = "Категории услуг",
            onAvatarClick = onShowUserSelect,
        )
        Column(
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            doctor?.let { doctor ->
                PrimaryBoldText(doctor.name)
            }
            TextEdit(
                value = filter,
                onValueChange = { model.setFilter(it) },
                placeholder = { DoctorServicesPageSearchPlaceholder() },
                leadingIcon = { DoctorServicesPageSearchIcon() },
                contentPadding = PaddingValues(10.dp),
            )
            // With no selected doctor, onShowWorkers receives 0 as the id.
            PrimaryButtonSmall(
                text = "Врачи по специальности",
                onClick = {
                    onShowWorkers(doctor?.id ?: 0)
                },
                modifier = Modifier.fillMaxWidth()
            )
        }
        ListBorder()
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // While loading, the indicator replaces both the list and ListBottom.
            if (isLoading) {
                FullScreenLoadingIndicator()
            } else {
                LazyColumn {
                    // Each service row is followed by a one-dp divider, including the last one
                    // before the back button.
                    items(services) { service ->
                        ServiceItem(service, onShowService)
                        HorizontalDivider(
                            thickness = 1.dp,
                            color = colorResource(R.color.colorDisabled)
                        )
                    }
                    item {
                        GoBackButton(onNavigateBack)
                    }

                }
                // Sits below the LazyColumn in the same column, so it appears after the scrolling
                // list area.
                ListBottom()
            }
        }
    }
}
