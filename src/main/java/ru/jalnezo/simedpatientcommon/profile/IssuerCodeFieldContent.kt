/*
 * Draws the issuer-code label and its input, passing each edit through the validator of the
 * current input options before storing it, and marking the field with the error flag held in
 * shared state.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.TextEdit

internal class IssuerCodeFieldContent(
    private val enabled: Boolean,
    private val issuerCodeState: MutableState<String>,
    private val isIssuerCodeInvalidState: MutableState<Boolean>,
    private val inputOptionsState: MutableState<IdentityDocumentInputOptions>
) {

    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(
            text = "Код подразделения",
        )
        // The stored string is whatever the validator returns, while the "###-###" mask is passed
        // only as the visual transformation. The error highlight is read from
        // isIssuerCodeInvalidState and is not changed here. A disabled field gets a null
        // placeholder, so the "000-000" hint shows only while editing is allowed.
        TextEdit(
            value = issuerCodeState.value,
            onValueChange = {
                issuerCodeState.value = inputOptionsState.value.issuerCodeValidator(it)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            visualTransformation = MaskVisualTransformation(
                mask = "###-###",
            ),
            isError = isIssuerCodeInvalidState.value,
            placeholder = if (enabled) {
                { Text(text = "000-000") }
            } else null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
        )
    }
}
