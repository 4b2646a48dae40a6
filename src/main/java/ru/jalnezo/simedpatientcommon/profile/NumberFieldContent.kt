/*
 * Draws the number label and its input in a row. The mask, placeholder, keyboard options and
 * validator all come from the current input options, so replacing that state restyles the field on
 * the next recomposition.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import ru.jalnezo.simedpatientcommon.ui.TextEdit

internal class NumberFieldContent(
    private val enabled: Boolean,
    private val numberState: MutableState<String>,
    private val inputOptionsState: MutableState<IdentityDocumentInputOptions>,
    private val isNumberInvalidState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // Weights 0.3 and 0.7 split the row's free width between label and field, e.g. 100 dp
        // gives 30 dp and 70 dp.
        Text(
            text = "Номер",
            modifier = with(scope) { Modifier.weight(weight = 0.3f) },
        )
        // Any edit clears the invalid flag, so an error highlight lasts only until the user next
        // types. The stored value is the validator's output, not the raw input.
        TextEdit(
            value = numberState.value,
            onValueChange = {
                numberState.value = inputOptionsState.value.numberValidator(it)
                isNumberInvalidState.value = false
            },
            modifier = with(scope) { Modifier.weight(weight = 0.7f) },
            enabled = enabled,
            visualTransformation = inputOptionsState.value.numberMask,
            isError = isNumberInvalidState.value,
            placeholder = if (enabled) inputOptionsState.value.numberPlaceholder else null,
            keyboardOptions = inputOptionsState.value.numberKeyboardOptions,
        )
    }
}
