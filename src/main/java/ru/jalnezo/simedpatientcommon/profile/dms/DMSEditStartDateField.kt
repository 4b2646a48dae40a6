/*
 * Lays out one form row for the policy start date: a label and a DateInput whose edits clear the
 * start-date error.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction

/**
 * Поле даты начала действия полиса с очисткой ошибки при редактировании.
 */
@Composable
internal fun DMSEditStartDateField(
    formRow: RowScope,
    startDate: MutableState<String>,
    startDateInvalid: MutableState<Boolean>,
    readOnly: MutableState<Boolean>
) {
    formRow.apply {
        Text(
            text = "Дата начала",
            modifier = Modifier.weight(0.4f),
        )
        // Weights 0.4 and 0.6 give the label 40% and the input 60% of the row's free width.
        val startDateInputModifier = Modifier.weight(0.6f)
        // Each change stores the new text and resets startDateInvalid, so the error highlight
        // clears at once; Next offers a key that moves on to the following field, while the
        // end-date field uses Done.
        DateInput(
            value = startDate.value,
            onValueChange = {
                startDate.value = it
                startDateInvalid.value = false
            },
            isError = startDateInvalid.value,
            readOnly = readOnly.value,
            modifier = startDateInputModifier,
            imeAction = ImeAction.Next
        )
    }
}
