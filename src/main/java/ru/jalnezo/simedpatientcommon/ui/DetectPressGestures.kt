/*
 * Sorts each single-finger press into a tap, a long press or nothing. A release before the
 * long-press timeout is a tap. A timeout is a long press, followed by onLongPressEnd once all
 * pointers lift. A cancelled press calls nothing. Every down, up and later change is consumed.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope

/**
 * Один палец для нажатия
 * @param onTap вызывается, если был обычный тап
 * @param onLongPress вызывается, если было долгое нажатие
 * @param onLongPressEnd вызывается, когда палец отпущен после долгого нажатия
 */
suspend fun PointerInputScope.detectPressGestures(
    onTap: ((Offset) -> Unit)? = null,
    onLongPress: ((Offset) -> Unit)? = null,
    onLongPressEnd: (() -> Unit)? = null
) = coroutineScope {
    awaitEachGesture {
        val tap: PointerInputChange = awaitFirstDown()

        tap.consume()

        // Without onLongPress the timeout is huge, so presses end only as taps or cancellations.
        val longPressTimeout = onLongPress?.let {
            viewConfiguration.longPressTimeoutMillis
        } ?: (Long.MAX_VALUE / 2)

        var isLongPress = false
        var isCancelled = false

        try {
            withTimeout(longPressTimeout) {
                val up = waitForUpOrCancellation()
                up?.consume()
                // A null up means the press was cancelled, so no tap is reported.
                isCancelled = up == null
            }
        }
        catch (e: PointerEventTimeoutCancellationException) {
            onLongPress?.invoke(tap.position)

            isLongPress = true

            // Keeps consuming events after a long press and ends at the first event where no
            // pointer is still pressed.
            while(true) {
                var isHasPressedEvents = false

                awaitPointerEvent().changes.forEach {
                    isHasPressedEvents = isHasPressedEvents || it.pressed

                    it.consume()
                }

                if (!isHasPressedEvents) break
            }
        }

        if (isLongPress)
            onLongPressEnd?.invoke()
        else if (!isCancelled)
            onTap?.invoke(tap.position)
    }
}
