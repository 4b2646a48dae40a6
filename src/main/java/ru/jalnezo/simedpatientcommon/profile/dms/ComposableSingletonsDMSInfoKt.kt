/*
 * Holds one reusable composable for the DMS info screen: a 24 dp add icon tinted with the primary
 * colour.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

object `ComposableSingletons$DMSInfoKt` {
    /**
     * With no content description, screen readers announce nothing for this icon.
     */
    internal var lambda_1: @Composable () -> Unit = {
        Icon(
            Icons.Default.AddCircle,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary)
        )
    }
}
