/*
 * Holds two shared composable slots for the profile info view: an empty column body and a
 * fixed-size edit icon tinted with the primary color.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsProfileInfoKt {
    /**
     * Gives any parameter that requires ColumnScope content a valid no-op value.
     */
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        // Renders nothing
    }
    /**
     * The size is fixed at 24dp rather than taken from the icon's intrinsic size.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Create,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary)
        )
    }
}
