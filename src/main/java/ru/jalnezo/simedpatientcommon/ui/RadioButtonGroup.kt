/*
 * Lays out a horizontal radio group in which each option is a row holding a RadioButton and its
 * label text. The whole row is the click target. selectedOption is compared with each option id,
 * and if it matches none, nothing shows as selected.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * One row of radio buttons, one per string resource id in options; the selection is reported by
 * id. Without onOptionSelected the group only shows the selection. isRtl puts each label before
 * its button.
 */
@Composable
fun RadioButtonGroup(
    options: List<Int>,
    selectedOption: Int,
    modifier: Modifier = Modifier,
    onOptionSelected: ((Int) -> Unit)? = null,
    isRtl: Boolean = false,
    paddings: PaddingValues = PaddingValues(0.dp)
) {
    // selectableGroup marks the row as a single radio group for accessibility services.
    Row(
        modifier = modifier.selectableGroup().padding(paddings),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The selectable modifier sits on each inner row, so tapping the label selects just as
        // tapping the button does. With no callback it is disabled.
        options.forEach { option ->
            Row(
                modifier = Modifier.selectable(
                    selected = option == selectedOption,
                    enabled = onOptionSelected != null,
                    role = Role.RadioButton
                ) { onOptionSelected?.invoke(option) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                val button = @Composable {
                    // onClick is null, so the button leaves clicks to the row's selectable, which
                    // reports the option once.
                    RadioButton(
                        selected = option == selectedOption,
                        onClick = null,
                        enabled = onOptionSelected != null,
                        colors = RadioButtonDefaults.colors(selectedColor = colorResource(R.color.colorPrimary))
                    )
                }
                // The button composable is built once and placed before or after the label,
                // depending on isRtl.
                if (!isRtl) button()
                PrimaryText(stringResource(option))
                if (isRtl) button()
            }
        }
    }
}
