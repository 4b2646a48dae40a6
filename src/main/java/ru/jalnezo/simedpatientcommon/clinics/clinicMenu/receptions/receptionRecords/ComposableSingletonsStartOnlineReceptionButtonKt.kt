/*
 * Provides two fixed composable pieces for the online reception start button's dialog: an OK label
 * for a button row and an info icon.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsStartOnlineReceptionButtonKt {

    /**
     * The RowScope receiver matches a button's content slot, and the label uses the primary color
     * resource.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.ok), color = colorResource(R.color.colorPrimary))
    }

    /**
     * The icon comes from the platform's android.R drawables, not from the app's own resources.
     */
    val lambda2: @Composable () -> Unit = {
        Icon(
            painter = painterResource(android.R.drawable.ic_dialog_info),
            contentDescription = null
        )
    }
}
