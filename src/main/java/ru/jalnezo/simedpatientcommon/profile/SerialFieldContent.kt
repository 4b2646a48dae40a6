/*
 * Draws the serial label and its input in a row, taking mask, placeholder, keyboard options and
 * validator from whichever input options are current when it recomposes.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import ru.jalnezo.simedpatientcommon.ui.TextEdit

internal class SerialFieldContent(
    private val enabled: Boolean,
    private val serialState: MutableState<String>,
    private val inputOptionsState: MutableState<IdentityDocumentInputOptions>,
    private val isSerialInvalidState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // The 0.3 and 0.7 weights give the label and field 30% and 70% of the row's free width.
        Text(
            text = "Серия",
            modifier = with(scope) { Modifier.weight(weight = 0.3f) },
        )
        // Each edit stores the validator's result and resets the invalid flag, so a shown error
        // disappears as soon as the user changes the text.
        TextEdit(
            value = serialState.value,
            onValueChange = {
                serialState.value = inputOptionsState.value.serialValidator(it)
                isSerialInvalidState.value = false
            },
            modifier = with(scope) { Modifier.weight(weight = 0.7f) },
            enabled = enabled,
            visualTransformation = inputOptionsState.value.serialMask,
            isError = isSerialInvalidState.value,
            placeholder = if (enabled) inputOptionsState.value.serialPlaceholder else null,
            keyboardOptions = inputOptionsState.value.serialKeyboardOptions,
        )
    }
}
