/*
 * Suspends 500 ms, then stores the date in the shared state; cancelling the coroutine during the
 * wait skips the write.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun confirmRecordDateAfterDelay(
    confirmedRecordDate: String,
    confirmedRecordDateDelegate: MutableState<String?>,
) {
    delay(500)
    confirmedRecordDateDelegate.value = confirmedRecordDate
}
