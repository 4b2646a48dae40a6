/*
 * Two shared composable slots draw the download drawable as a decorative icon. The first tints it
 * with the primary color resource; the second keeps the default content-color tint.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsEMRListPage {

    /**
     * As an object property, this lambda is built once and every caller reuses the same instance.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_download),
            contentDescription = null,
            tint = colorResource(R.color.colorPrimary)
        )
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_download),
            contentDescription = null
        )
    }
}
