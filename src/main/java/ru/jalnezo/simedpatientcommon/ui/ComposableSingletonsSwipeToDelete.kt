/*
 * Provides the background content for a swipe-to-delete row: a gray box filling all available
 * space, with a primary-colored delete icon centered vertically at the start edge.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Typed as a RowScope extension so it fits slots that supply row scope.
 */
internal val swipeToDeleteLambda: @Composable RowScope.() -> Unit = {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .background(colorResource(id = R.color.colorBackgroundGray))
            .fillMaxSize(),
    ) {
        // Alignment here overrides the box's TopStart default for this child. Padding comes after
        // size, so the 15dp start inset is taken inside the 40dp square, leaving the glyph about
        // 25dp wide and 40dp tall.
        Icon(
            painter = painterResource(id = R.drawable.ic_baseline_delete_24),
            contentDescription = null,
            tint = colorResource(id = R.color.colorPrimary),
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(40.dp)
                .padding(start = 15.dp),
        )
    }
}
