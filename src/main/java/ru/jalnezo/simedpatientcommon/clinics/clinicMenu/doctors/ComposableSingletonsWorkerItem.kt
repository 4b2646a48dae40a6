/*
 * Keeps one shared composable lambda that draws the arr drawable with no content description, so
 * accessibility services skip it, and every use reuses the same instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsWorkerItem {
    val arrowIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.arr),
            contentDescription = null,
        )
    }
}
