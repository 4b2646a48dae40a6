/*
 * Handles a long press by giving haptic feedback, adding the pressed notification's id to the
 * shared selection list and then turning select mode on, in that order.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

internal class LongPressSelectAction(
    private val haptic: HapticFeedback,
    private val selectedList: SnapshotStateList<Int>,
    private val selectMode: MutableState<Boolean>
) : (NotificationApp) -> Unit {

    override operator fun invoke(n: NotificationApp) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        selectedList.add(n.notificationId)
        // Select mode is set after the id is added, so the pressed item is already in the list
        // when select mode turns on.
        setSelectMode(selectMode, true)

    }
}
