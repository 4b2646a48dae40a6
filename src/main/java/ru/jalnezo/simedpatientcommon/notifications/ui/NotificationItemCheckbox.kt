/*
 * Draws a row's selection checkbox in the primary color, 15 dp from the start edge.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

internal class NotificationItemCheckbox(
    private val isSelected: Boolean,
    private val onClick: (NotificationApp) -> Unit,
    private val notification: NotificationApp
) {

    @Composable
    operator fun invoke() {
        val colors = CheckboxDefaults.colors(
            checkedColor = colorResource(id = R.color.colorPrimary)
        )
        val modifier = Modifier.padding(start = 15.dp)
        // The box holds no state of its own and shows isSelected as given. A tap ignores the new
        // checked value and passes the notification to onClick, so the box changes only when the
        // caller recomposes with an updated isSelected.
        Checkbox(
            checked = isSelected,
            onCheckedChange = { onClick(notification) },
            modifier = modifier,
            colors = colors
        )
    }
}
