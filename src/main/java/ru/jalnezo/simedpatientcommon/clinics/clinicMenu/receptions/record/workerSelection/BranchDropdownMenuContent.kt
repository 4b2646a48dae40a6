/*
 * Renders each branch as a dropdown menu item and writes the user's pick back into state owned by
 * the caller. Every click closes the menu. Only a branch whose id differs from the current
 * selection replaces it and clears the chosen worker, so picking the same branch again keeps the
 * worker.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel

/**
 * Branch selection dropdown menu
 */
internal class BranchDropdownMenuContent(
    val branches: State<List<BranchReceptionRecordModel>>,
    val branchListExpanded: MutableState<Boolean>,
    val selectedBranch: MutableState<BranchReceptionRecordModel?>,
    val selectedWorkerId: MutableIntState
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        branches.value.forEach { branch ->
            DropdownMenuItem(
                text = {
                    Text(
                        branch.name,
                        fontWeight = FontWeight.Normal
                    )
                },
                onClick = {
                    branchListExpanded.value = false
                    if (selectedBranch.value?.id != branch.id) {
                        // -1 clears the worker choice; WorkerItemsContent highlights a row only
                        // when its workerId equals this value, so no row stays marked after a
                        // branch change.
                        selectedWorkerId.intValue = -1
                        selectedBranch.value = branch
                    }
                },
                modifier = Modifier.background(Color.White)
            )
        }
    }
}
