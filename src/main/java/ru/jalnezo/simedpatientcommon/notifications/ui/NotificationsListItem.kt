/*
 * Renders one row of a lazy notification list. The row for the given index goes inside a
 * swipe-to-delete container. Its delete action is built from the shared deletion list, coroutine
 * scope, snackbar host and view model, and its body shows the selectable item content. The
 * selection-mode flag is read in two places: it switches off the swipe gesture, and it is passed
 * with the selected list to the item content.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.ui.SwipeToDelete

internal class NotificationsListItem(
    private val items: List<NotificationApp>,
    private val selectMode: MutableState<Boolean>,
    private val deleteList: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val notificationsModel: NotificationsViewModel,
    private val selectedList: SnapshotStateList<Int>,
    private val navigateToInfo: (NotificationApp) -> Unit,
    private val haptic: HapticFeedback
) {
    
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException, so
        // the caller has to pass indices taken from this same list.
        val not = items[index]
        // animateItemPlacement needs the LazyItemScope receiver, and it animates this row's
        // movement when neighbouring rows are removed or reordered.
        Column(
            modifier = Modifier.animateItemPlacement(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Swiping is disabled while the list is in selection mode
            SwipeToDelete(
                action = DeleteNotificationAction(
                    deleteList,
                    not,
                    scope,
                    snackbarHostState,
                    notificationsModel
                ),
                gesturesEnabled = !selectMode.value
            ) {
                // The content object is built first and then invoked with the swipe container's
                // receiver, so the item is drawn inside that container's scope.
                SwipeToDeleteItemContent(
                    selectedList, not, navigateToInfo, selectMode, haptic
                )(this)

            }
            HorizontalDivider()
        }
    }
}
