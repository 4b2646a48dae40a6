/*
 * Fills the branch selector's trailing icon slot, choosing between a loading indicator and the
 * standard dropdown arrow from two pieces of caller-owned state.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator

/**
 * Trailing icon for the branch selector: a loading indicator while branches are loading
 */
internal class BranchSelectorTrailingIcon(
    val isBranchesLoading: State<Boolean>,
    val branchListExpanded: MutableState<Boolean>
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        if (isBranchesLoading.value) {
            LoadingIndicator()
        } else {
            // The arrow only reads branchListExpanded; the dropdown items set it to false on each
            // click.
            ExposedDropdownMenuDefaults.TrailingIcon(branchListExpanded.value)
        }
    }
}
