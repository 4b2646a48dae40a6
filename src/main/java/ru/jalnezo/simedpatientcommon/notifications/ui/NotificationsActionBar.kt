/*
 * Draws a full-width bar of three text buttons that act on the notification ids held in
 * selectedList. Delete and read pass those ids to NotificationsViewModel, then clear the selection
 * and turn select mode off. Cancel only clears the selection and turns select mode off, without
 * calling the model. The selection list and the select-mode flag are snapshot state owned by the
 * caller, so changes made here recompose whatever reads them.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Holds no state of its own: selectedList and selectModeDelegate come from the caller and are
 * changed in place here.
 */
internal class NotificationsActionBar(
    private val selectedList: SnapshotStateList<Int>,
    private val notificationsModel: NotificationsViewModel,
    private val selectModeDelegate: MutableState<Boolean>,
) {

    /**
     * On each recomposition deleteSelection and markAsRead are rebuilt, while cancel is kept
     * through remember.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Remembered so the clickable keeps the same interaction source across recompositions.
        val interactionSource = remember { MutableInteractionSource() }

        // The model is called before clear(), so it receives the ids while they are still in the
        // list; markAsRead keeps the same order.
        val deleteSelection = {
            notificationsModel.deleteNotifications(selectedList)
            selectedList.clear()
            selectModeDelegate.value = false
        }
        val cancel = remember {
            {
                selectModeDelegate.value = false
                selectedList.clear()
            }
        }
        val markAsRead = {
            notificationsModel.readNotifications(selectedList)
            selectedList.clear()
            selectModeDelegate.value = false
        }

        // SpaceBetween puts delete at the start, cancel in the middle and read at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.colorBackgroundGray))
                .padding(horizontal = 15.dp, vertical = 10.dp)
                // Swallows taps on the bar so they don't reach the content beneath it
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {},
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Enabled only when at least one id is selected; reading the snapshot list here
            // recomposes the button when the selection changes.
            TextButton(
                onClick = deleteSelection,
                enabled = selectedList.isNotEmpty(),
                colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary)),
                content = { Text(stringResource(R.string.delete)) },
            )
            // Cancel is always enabled, so select mode can be left even with an empty selection.
            TextButton(onClick = cancel, content = { Text(stringResource(R.string.cancel)) })
            TextButton(
                onClick = markAsRead,
                enabled = selectedList.isNotEmpty(),
                colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary)),
                content = { Text(stringResource(R.string.read)) },
            )
        }
    }
}
