/*
 * One shared composable slot draws the platform save drawable as a 24 dp Image with no content
 * description. Unlike Icon, Image applies no tint, so the drawable keeps its own colors.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

object ComposableSingletonsPdfViewer {

    internal val `lambda-1`: @Composable () -> Unit = {
        Image(
            painterResource(android.R.drawable.ic_menu_save),
            null,
            Modifier.size(24.dp)
        )
    }
}
