/*
 * One shared composable slot draws the download drawable as an Icon. It has no content
 * description, so accessibility services treat it as decorative.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsEMRRecordPage {

    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_download),
            contentDescription = null
        )
    }
}
