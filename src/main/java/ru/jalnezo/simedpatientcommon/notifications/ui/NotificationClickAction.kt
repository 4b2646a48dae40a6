/*
 * Handles a click on a notification row according to the shared select mode. In select mode it
 * toggles the id in selectedList; otherwise it opens the notification through navigateToInfo.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

class NotificationClickAction(
    private val selectedList: SnapshotStateList<Int>,
    private val navigateToInfo: (NotificationApp) -> Unit,
    private val selectMode: MutableState<Boolean>
    ) : (NotificationApp) -> Unit {

    override operator fun invoke(n: NotificationApp) {
        if (isSelectMode(selectMode)) {
            if (!selectedList.contains(n.notificationId)) {
                selectedList.add(n.notificationId)
            } else selectedList.remove(n.notificationId)
        } else navigateToInfo(n)
    }
}
