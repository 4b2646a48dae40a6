/*
 * Draws one star of a rating bar as a lazy list item and reports a new rating when that star is
 * tapped.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Each instance holds the current rating and enabled flag, so one instance can render every star
 * index.
 */
internal class ReceptionRecordInfoPageKtRatingBarItem(
    private val onRatingChanged: (Float) -> Unit,
    private val enabled: Boolean,
    private val rating: Float
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes start at zero, so tapping the star at index 2 reports a rating of 3.
        IconButton(onClick = { onRatingChanged(index + 1f) }, enabled = enabled) {
            Icon(
                Icons.Default.Star, null,
                Modifier.size(44.dp),
                tint = colorResource(if (index < rating) R.color.colorPrimary else R.color.colorLine)
            )
        }
    }
}
