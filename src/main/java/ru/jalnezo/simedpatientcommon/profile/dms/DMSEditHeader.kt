/*
 * Fills the header row of the policy card with a one-line title and a delete button that appears
 * only for a failed policy. The button does not delete anything itself: it only raises a shared
 * flag that the caller can watch to open a confirmation dialog.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.ui.TextH1

/**
 * Заголовок карточки полиса ДМС: название и кнопка удаления при ошибке.
 */
@Composable
internal fun DMSEditHeader(
    formHeader: RowScope,
    headerText: String,
    currentPolicy: androidx.compose.runtime.State<InsurancePolicy?>,
    showDeleteDMSDialog: MutableState<Boolean>
) {
    formHeader.apply {
        // The title is cut to one line with an ellipsis, so a long policy name never pushes the
        // button out of the row.
        TextH1(
            text = headerText,
            modifier = Modifier.weight(0.9f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // This Row has no weight, so it is measured at its content width and the weighted title
        // takes the space left over; the 7 dp top padding with top alignment sets the icon lower
        // than the title's top edge.
        Row(
            modifier = Modifier.padding(top = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both Error and InternalError count as failed; any other status, or a null policy,
            // hides the button.
            val policyFailed = when (currentPolicy.value?.status) {
                ActionStatus.Error, ActionStatus.InternalError -> true
                else -> false
            }
            if (policyFailed) {
                // A tap only sets showDeleteDMSDialog to true.
                IconButton(
                    onClick = { showDeleteDMSDialog.value = true }
                ) {
                    Icon(
                        imageVector = Icons.Filled.Clear,
                        contentDescription = "Удалить",
                        tint = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}
