/*
 * Provides the list's header control, which swaps between a button that enters select mode and a
 * tri-state checkbox that selects all. The swap is animated with a slide and a fade. Both branches
 * read the shared selectMode, selectedList and notifications state, so changes made by the row
 * click and long-press handlers show up here on recomposition.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

class NotificationsListEnforcedContent(
    private val selectMode: MutableState<Boolean>,
    private val selectedList: SnapshotStateList<Int>,
    private val notifications: State<List<NotificationApp>>
) {

    @OptIn(ExperimentalAnimationApi::class, ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Turning off minimum interactive size enforcement lets the 32 dp button and the checkbox
        // keep their own size instead of being padded to the touch-target minimum.
        CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
            // The incoming content starts a third of the width to the right and the outgoing
            // content moves a third of the width to the right, each combined with a fade.
            AnimatedContent(
                targetState = isSelectMode(selectMode),
                transitionSpec = {
                    slideInHorizontally { fullWidth -> fullWidth / 3 }
                        .plus(fadeIn()) togetherWith slideOutHorizontally { fullWidth ->
                        fullWidth / 3
                    }
                        .plus(fadeOut())
                },
                content = {
                    if (!it) {
                        // Outside select mode only this button is shown. Pressing it turns select
                        // mode on without selecting anything.
                        IconButton(
                            onClick = { setSelectMode(selectMode, true) },
                            Modifier
                                .padding(start = 15.dp)
                                .size(32.dp),
                            content = {
                                @OptIn(ExperimentalMaterial3Api::class)
                                WithMiTheme {
                                    Icon(
                                        MiIcons.selection,
                                        "selection",
                                    )
                                }
                            },
                        )

                    } else {
                        // The state compares counts only. With 5 notifications, 0 selected gives
                        // Off, 5 gives On and 2 gives Indeterminate. With no notifications and
                        // nothing selected the state is Off, because the empty check comes first.
                        val states = if(selectedList.isEmpty()) ToggleableState.Off
                        else if(selectedList.size == currentNotifications(notifications).size)
                            ToggleableState.On
                        else ToggleableState.Indeterminate
                            val colors = CheckboxDefaults.colors(
                                checkedColor = colorResource(id = R.color.colorPrimary)

                            )
                            val modifier = Modifier.padding(start = 15.dp, top = 7.dp)
                        // The lambda is keyed on the State object, not its value, yet it still
                        // sees the latest list because it reads it through currentNotifications at
                        // click time.
                        val onClick = remember(notifications) {
                            {
                                // Selects all unless everything is already selected: 2 of 5
                                // becomes 5 of 5, while 5 of 5 becomes none. Clearing first keeps
                                // ids from being added twice.
                                val wasAll =
                                    selectedList.size == currentNotifications(notifications).size
                                selectedList.clear()
                                if (!wasAll)
                                    selectedList.addAll(currentNotifications(notifications).map { it.notificationId })
                            }
                        }
                            TriStateCheckbox(
                                state = states,
                                onClick = onClick,
                                modifier = modifier,
                                colors = colors
                            )

                    }
                },
                label = "",
            )

        }

    }
}
