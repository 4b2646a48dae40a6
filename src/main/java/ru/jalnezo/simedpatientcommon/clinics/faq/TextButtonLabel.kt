/*
 * Draws a bottom-bar tab label from the pair's text. A selected tab is shown in the primary colour
 * at 18 sp bold, and any other tab in the black-text colour at 16 sp normal.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

@Composable
internal fun TextButtonLabel(item :Pair<String,Any>, isSelected: Boolean) {
    Text(text = item.first, color = colorResource(if (isSelected ) R.color.colorPrimary else R.color.colorBlackText ),
        fontSize = if (isSelected ) 18.sp else 16.sp, fontWeight = if (isSelected ) FontWeight.Bold else FontWeight.Normal)
}
