/*
 * Renders one dropdown item per document type, each followed by a divider line, and wires each
 * item's click to replace the selected type in shared state and close the menu. The states belong
 * to the caller; this class only reads the options and writes the states when an item is clicked.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.background
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.ColumnScope

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType

/**
 * All five MutableState fields are written together in the click handler, so the caller's serial,
 * number and issued-date fields and the menu's visibility react to a type change in the same pass.
 */
internal class IdentityDocumentTypeMenuContent(
    private val options: List<IdentityDocumentType>,
    private val typeState: MutableState<IdentityDocumentType>,
    private val serialState: MutableState<String>,
    private val numberState: MutableState<String>,
    private val issuedDateState: MutableState<String>,
    private val expandedState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        // Items appear in list order; an empty options list yields a menu with no items.
        for (type in options) {
            DropdownMenuItem(
                text = {
                    Text(
                        text = stringResource(id = type.textId),
                        fontWeight = FontWeight.Normal,
                    )
                },
                onClick = {
                    // Switching the document type clears the fields that depend on it
                    typeState.value = IdentityDocumentType.getTypeById(id = type.num)!!
                    serialState.value = ""
                    numberState.value = ""
                    issuedDateState.value = ""
                    expandedState.value = false
                },
                modifier = Modifier.background(Color.White),
            )

            // The divider follows every item, including the last one.
            HorizontalDivider(
                color = colorResource(R.color.colorLine),
            )
        }
    }
}
