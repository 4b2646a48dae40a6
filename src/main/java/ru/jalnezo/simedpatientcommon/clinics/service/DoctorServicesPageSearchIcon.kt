/*
 * Draws the same icon as ClinicDoctorsPageSearchIcon: search_140 at 24 dp, tinted colorPrimary.
 * Changing one does not change the other.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
internal fun DoctorServicesPageSearchIcon() {
    Icon(
        painter = painterResource(id = R.drawable.search_140),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = colorResource(id = R.color.colorPrimary),
    )
}
