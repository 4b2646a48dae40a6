/*
 * Draws a padded lazy list of services, and marks each one checked when its id is in a selection
 * list shared with the caller. Both the service list and the selection are snapshot state owned
 * outside this class, so a change from either side recomposes these rows.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

/**
 * Implementing a composable function type lets an instance be passed wherever a composable content
 * lambda is expected.
 */
internal class ServiceSelectionContent(
    private val servicesDelegate: MutableState<List<ServiceModel>?>,
    private val selectedServices: SnapshotStateList<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val services = servicesDelegate.value
        // A null list draws nothing, and an empty list draws an empty column.
        if (services != null) {
            LazyColumn(
                modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(space = dimensionResource(id = R.dimen.default_padding)),
            ) {
                items(
                    count = services.size,
                    key = { index -> services[index].id },
                ) { index ->
                    val service = services[index]
                    ServiceItem(
                        service = service,
                        checked = service.id in selectedServices,
                        // Adds or removes the service id from the selection
                        onCheckedChange = remember { serviceSelectionToggle(selectedServices) },
                    )
                }
            }
        }
    }

}
