/*
 * Builds the body of a dialog that shows preparation instructions for one or more services,
 * followed by an accept button. The function returns a ColumnScope composable lambda instead of
 * composing directly, so the caller places it inside its own column-based dialog. The services,
 * the callback and the ready state are captured when the lambda is created. The button reads
 * ready.value during composition, so it re-enables as soon as the caller sets ready to true.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.ui.TextH3

internal fun servicePrepareDialogContent(
    services: List<ServiceModel>,
    onAccept: () -> Unit,
    ready: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit {
    return {
        Column(
            modifier = Modifier.padding(
                start = 15.dp,
                top = 15.dp,
                end = 15.dp,
                bottom = 7.5.dp
            ),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding))
        ) {
            // With exactly one service, the heading names it. Any other count, including an empty
            // list, gets the generic plural heading, so services[0] is only read when it exists.
            if (services.size == 1) {
                TextH3(text = "К процедуре ${services[0].name} необходимо будет подготовиться")
            } else {
                TextH3(text = "К процедурам необходимо будет подготовиться")
            }
            // A weight with fill = false caps the list at the space left in the column, so long
            // instructions scroll while the button stays visible, and short lists keep their
            // natural height.
            LazyColumn(
                modifier = Modifier.weight(0.9f, fill = false),
                verticalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                items(items = services) { model ->
                    if (services.size > 1) {
                        Text(text = model.name, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(5.dp))
                    }
                    Text(text = model.message_to_prepare)
                }
            }
            // The button aligns to the end of the column.
            TextButton(
                onClick = onAccept,
                modifier = Modifier.align(Alignment.End),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.colorPrimary)
                ),
                enabled = ready.value,
                content = understoodButtonLabel()
            )
        }
    }
}
