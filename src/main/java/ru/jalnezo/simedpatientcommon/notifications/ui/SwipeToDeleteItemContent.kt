/*
 * Renders one notification row. It reads the shared select-mode flag, checks whether this
 * notification's id is in selectedList, and passes both to NotificationItem with a long-press
 * action and a click action built from the same shared state.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

internal class SwipeToDeleteItemContent(
    private val selectedList: SnapshotStateList<Int>,
    private val app: NotificationApp,
    private val navigateToInfo: (NotificationApp) -> Unit,
    private val selectModeDelegate: MutableState<Boolean>,
    private val haptic: HapticFeedback,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        val selectMode = selectModeDelegate.value
        // Reading the snapshot list here recomposes the row when the selection changes.
        val selected = selectedList.contains(app.notificationId)
        val toggleSelection = LongPressSelectAction(haptic, selectedList, selectModeDelegate)
        // Keyed on navigateToInfo, so the click action is rebuilt only when that callback changes;
        // toggleSelection is rebuilt on every recomposition.
        val openDetail = remember(navigateToInfo) {
            NotificationClickAction(selectedList, navigateToInfo, selectModeDelegate)
        }
        NotificationItem(
            notification = app,
            selectMode = selectMode,
            isSelected = selected,
            onEnableSelectMode = toggleSelection,
            onClick = openDetail,
        )
    }
}
