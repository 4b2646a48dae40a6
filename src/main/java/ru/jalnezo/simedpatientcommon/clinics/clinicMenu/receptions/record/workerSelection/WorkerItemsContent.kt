/*
 * Draws one row of a lazy worker list for each index: a divider followed by a WorkerItem whose
 * selection and info actions write into caller-owned state. Each composition reads the current
 * branch, doctor id and selected worker id. Changes made elsewhere, such as
 * BranchDropdownMenuContent resetting the worker to -1, therefore recompose the rows without
 * rebuilding this class. A row click selects the worker by id, and the info button passes the
 * whole worker to showWorkerInfoFor.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerItem
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

/**
 * Items in a list of doctors
 */
class WorkerItemsContent(
    val items: List<Any>,
    val defaultBranchId: Int,

    val api: ApiService,
    val selectedServicesIds: List<Int>,

    val selectedBranch: MutableState<BranchReceptionRecordModel?>,
    val doctorId: State<Int>,
    val selectedWorkerId: MutableIntState,

    val showWorkerInfoFor: MutableState<WorkerDataModel?>,
) : (@Composable (LazyItemScope, Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items is untyped, so every index passed here must hold a WorkerDataModel or the cast
        // throws a ClassCastException.
        val workerItem = items[index] as WorkerDataModel

        HorizontalDivider(
            modifier = Modifier,
            thickness = 1.dp,
            color = colorResource(R.color.colorDisabled),
        )

        // Only the row whose workerId equals selectedWorkerId gets a true highlight flag. remember
        // keeps one onClick lambda across recompositions; it captures only selectedWorkerId, which
        // is the same state object every time.
        WorkerItem(
            workerItem,
            // in case user has not selected another branch, use default one
            selectedBranch.value?.id ?: defaultBranchId,
            doctorId.value,
            api,
            selectedServicesIds,
            selectedWorkerId.intValue == workerItem.workerId,
            PaddingValues(
                start = 15.dp,
                top = 10.dp,
                end = 8.dp,
                bottom = 12.dp,
            ),
            onClick = remember {
                { worker: WorkerDataModel ->
                    selectedWorkerId.intValue = worker.workerId
                }
            },
        ) {
            IconButton(
                onClick = { showWorkerInfoFor.value = workerItem }
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                )
            }
        }
    }
}
