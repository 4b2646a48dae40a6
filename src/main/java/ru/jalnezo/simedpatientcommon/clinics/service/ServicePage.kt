/*
 * Shows the details of one medical service for the selected doctor. The page reads the selected
 * doctor and service from a shared view model, draws a header with the doctor's name, then the
 * service name, optional code, a booking button, the price and an optional description, and ends
 * with a back button. Each action is handed back to the caller through the three callbacks.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText

@Composable
fun ServicePage(
    onShowUserSelect: () -> Unit,
    onNavigateBack: () -> Unit,
    onRecord: () -> Unit,
) {
    // The view model is scoped to the activity so it is shared with the doctor services page
    val activity = LocalContext.current as ComponentActivity
    val viewModel: DoctorServicesViewModel = viewModel(activity)
    
    // Both values come from state flows that may hold null, and collecting them here redraws the
    // page whenever the selection changes.
    val doctor by viewModel.selectedDoctor.collectAsState()
    val service by viewModel.selectedService.collectAsState()
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
    ) {
        // This inner column is white and scrolls, while the outer gray column fills the screen, so
        // gray shows below the content when the content is short.
        Column(
            modifier = Modifier
                .background(Color.White)
                .verticalScroll(rememberScrollState())
        ) {
            // When no doctor is selected, the header shows an empty title instead of failing.
            PageHeader(
                text = doctor?.name ?: "",
                onAvatarClick = onShowUserSelect,
            )
            
            (service)?.let { service ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp, vertical = 20.dp)
                ) {
                    PrimaryBoldText(service.name)
                    
                    // The spacer and the code line appear only together, and only when the code is
                    // neither null nor empty.
                    if (!service.code.isNullOrEmpty()) {
                        Spacer(modifier = Modifier.height(5.dp))
                        
                        Text(
                            text = service.code,
                            fontSize = 12.sp,
                            color = colorResource(R.color.colorTextSecondary)
                        )
                    }
                    
                    PrimaryButtonSmall(
                        "\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f \u043d\u0430 \u043f\u0440\u0438\u0451\u043c",
                        modifier = Modifier
                            .fillMaxWidth(0.6f)
                            .padding(vertical = 20.dp)
                            .align(Alignment.CenterHorizontally),
                        onClick = onRecord,
                    )
                    
                    // Locale.US makes the decimal separator a dot regardless of device settings,
                    // so a price of 1500.0 is shown as 1500.00.
                    PrimaryBoldText(
                        text = String.format(Locale.US, "Стоимость: %.2f ₽", service.price),
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )
                    
                    if (!service.description.isNullOrEmpty()) {
                        Spacer(modifier = Modifier.height(20.dp))
                        
                        // This turns the two-character sequence backslash-n into a real line
                        // break, so the stored text "a\\nb" is shown on two lines.
                        Text(
                            text = service.description.replace("\\n", "\n"),
                        )
                    }
                }
            }
            
            
            // The back button sits outside the service block, so it is shown even when no service
            // is selected.
            GoBackButton(onClick = onNavigateBack)
        }
    }
}
