/*
 * Lays out one form row for the policy end date: a fixed label on the left and a DateInput on the
 * right, bound to the caller's end-date, error and read-only states.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction

/**
 * Поле даты окончания действия полиса с очисткой ошибки при редактировании.
 */
@Composable
internal fun DMSEditEndDateField(
    formRow: RowScope,
    endDate: MutableState<String>,
    endDateInvalid: MutableState<Boolean>,
    readOnly: MutableState<Boolean>
) {
    formRow.apply {
        Text(
            text = "Дата окончания",
            modifier = Modifier.weight(0.4f),
        )
        // The label gets weight 0.4 and the input 0.6, so together they split the row's free width
        // 40/60.
        val endDateInputModifier = Modifier.weight(0.6f)
        // Each edit writes the new text and clears endDateInvalid, so an error mark disappears on
        // the first change; Done gives the keyboard a finishing key rather than the Next used by
        // the start-date field.
        DateInput(
            value = endDate.value,
            onValueChange = {
                endDate.value = it
                endDateInvalid.value = false
            },
            isError = endDateInvalid.value,
            readOnly = readOnly.value,
            modifier = endDateInputModifier,
            imeAction = ImeAction.Done
        )
    }
}
