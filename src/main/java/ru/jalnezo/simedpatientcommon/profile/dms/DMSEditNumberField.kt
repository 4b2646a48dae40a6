/*
 * Lays out one form row for the policy number: a label and a TextEdit that filters what is typed
 * and clears the number error.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * Поле номера полиса с фильтрацией ввода и очисткой ошибки при редактировании.
 */
@Composable
internal fun DMSEditNumberField(
    formRow: RowScope,
    number: MutableState<String>,
    readOnly: MutableState<Boolean>,
    numberInvalid: MutableState<Boolean>
) {
    formRow.apply {
        Text(
            text = "Номер",
            modifier = Modifier.weight(0.4f),
        )
        val numberInputModifier = Modifier.weight(0.6f)
        // Every edit keeps only letters and digits, so "AB-12 3" is stored as "AB123"; because
        // isLetterOrDigit accepts letters from any script, Cyrillic letters are kept too, and each
        // edit also resets numberInvalid.
        TextEdit(
            value = number.value,
            onValueChange = { newNumber ->
                number.value = newNumber.filter { it.isLetterOrDigit() }
                numberInvalid.value = false
            },
            modifier = numberInputModifier,
            enabled = !readOnly.value,
            isError = numberInvalid.value,
            label = if (readOnly.value) null else {
                { Text(text = "Цифры и буквы") }
            },
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Next,
            ),
        )
    }
}
