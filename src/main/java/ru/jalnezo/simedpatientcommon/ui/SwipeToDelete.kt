/*
 * Wraps content in a SwipeToDismissBox that allows dismissal only from start to end and runs a
 * callback when it happens.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable

/**
 * A row that runs action once it is swiped from start to end, showing the delete background
 * behind it while dragged.
 */
@Composable
fun SwipeToDelete(
    action: () -> Unit,
    gesturesEnabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // action runs inside the confirmation callback, before the box settles. Any target value other
    // than StartToEnd is refused.
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = {
            if (it == SwipeToDismissBoxValue.StartToEnd) action()
            it == SwipeToDismissBoxValue.StartToEnd
        }
    )
    // With gesturesEnabled false, swiping is off entirely and action never runs.
    SwipeToDismissBox(
        state = state,
        backgroundContent = swipeToDeleteLambda,
        enableDismissFromEndToStart = false,
        gesturesEnabled = gesturesEnabled,
        content = content
    )
}
