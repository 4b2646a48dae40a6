/*
 * Lays out a screen as a full-size white column with 15 dp start, end and bottom padding. Content
 * is start-aligned and, by default, stacked from the top. The column swallows taps on empty areas
 * without visual feedback.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun Page(
    modifier: Modifier = Modifier,
    vertical: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier is chained after the built-in size, background, padding and click
    // handler, so it adds to them and takes effect inside the padded area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(start = 15.dp, end = 15.dp, bottom = 15.dp)
            // Consumes taps on the page without showing a ripple
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { }
            .then(modifier),
        verticalArrangement = vertical,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
