/*
 * Draws a 1 dp horizontal line in the colorLine colour, with vertical default_padding when no
 * modifier is given.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Passing any modifier replaces the default, so the vertical padding is lost unless the caller
 * adds it again.
 */
@Composable
fun Divider(modifier: Modifier = Modifier.padding(vertical = dimensionResource(R.dimen.default_padding))) = HorizontalDivider(
    modifier = modifier,
    thickness = 1.dp,
    color = colorResource(R.color.colorLine)
)
