/*
 * Queues a notification id for deletion and shows one undo snackbar per batch. The shared
 * deleteList collects every id deleted while that snackbar is up. The view model is asked to
 * delete the batch only if the snackbar closes without its action being pressed.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

internal class DeleteNotificationAction(
    private val deleteList: SnapshotStateList<Int>,
    private val notification: NotificationApp,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val notificationsModel: NotificationsViewModel
) : () -> Unit {

    override operator fun invoke() {
        deleteList.add(notification.notificationId)
        // Only the first id of a batch launches the snackbar. For example, deleting A and then B
        // before it closes leaves [A, B] in the list with a single coroutine handling both.
        if (deleteList.size > 1) return
        scope.launch {

            val result: SnackbarResult = snackbarHostState.showSnackbar(
                message = "Сообщение удалено",
                actionLabel = "Отменить",
                withDismissAction = false,
                duration = SnackbarDuration.Short

            )
            if (result == SnackbarResult.Dismissed) {
                notificationsModel.deleteNotifications(deleteList)
            }
            // The list is cleared after either outcome, so pressing the undo action simply drops
            // the batch and the next deletion starts a new one.
            deleteList.clear()

        }
    }
}
