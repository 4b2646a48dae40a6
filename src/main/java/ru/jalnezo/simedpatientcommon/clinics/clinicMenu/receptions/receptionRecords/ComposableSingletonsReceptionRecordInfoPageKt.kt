/*
 * Holds two fixed composable lambdas for the reception record info page: a white call icon and a
 * placeholder hint asking the user to enter a review of the visit.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object ComposableSingletonsReceptionRecordInfoPageKt {

    /**
     * The null content description marks the icon as decorative for accessibility services.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_baseline_call_24), contentDescription = null, tint = Color.White)
    }

    val lambda2: @Composable () -> Unit = {
        PlaceholderText("Введите отзыв о посещении")
    }
}
