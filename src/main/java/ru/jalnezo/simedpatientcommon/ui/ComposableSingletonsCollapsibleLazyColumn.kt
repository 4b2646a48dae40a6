/*
 * Supplies lazy-list item content that draws only a horizontal divider, so it can be passed
 * directly as an item block.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

internal val collapsibleLazyColumnLambda: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider()
}
