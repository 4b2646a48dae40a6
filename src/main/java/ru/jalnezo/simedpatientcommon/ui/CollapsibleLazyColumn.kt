/*
 * Shows a list of sections as a lazy column where each section is a tappable header followed by a
 * body whose height animates between zero and its full measured height. Each body is composed
 * twice. A hidden copy is measured at full size, and that height is stored per key in a state map.
 * The visible copy is capped by heightIn to an animated maximum. Collapse flags and heights are
 * both keyed by key(section), and both reset when a different sections list is passed in.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R

// Measures viewToMeasure and lays out only content, which receives the measured size.
@Composable
private fun MeasureViewSize(
    viewToMeasure: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (DpSize) -> Unit,
) {
    // Subcomposition lets content be composed in the same layout pass, after the size of
    // viewToMeasure is known. viewToMeasure is measured but never placed, so it never appears on
    // screen.
    SubcomposeLayout(modifier = modifier) { constraints ->
        val viewPlaceable = subcompose("viewToMeasure", viewToMeasure).firstOrNull()?.measure(constraints)
        // Only the first child emitted by viewToMeasure is measured. If it emits nothing, content
        // receives a size of zero by zero.
        val viewSize = DpSize((viewPlaceable?.width ?: 0).toDp(), (viewPlaceable?.height ?: 0).toDp())
        val contentPlaceable = subcompose("content") {
            content(viewSize)
        }.firstOrNull()?.measure(constraints)

        // The layout takes its size from content alone, so the hidden measured view adds no space.
        layout(contentPlaceable?.width ?: 0, contentPlaceable?.height ?: 0) {
            contentPlaceable?.place(0, 0)
        }
    }
}


/**
 * Keys must be distinct, because each one serves both as a lazy item key and as a key into the
 * collapse and height maps.
 */
@Composable
fun <T> CollapsibleLazyColumn(
    sections: List<T>,
    key: (T) -> Int,
    header: (T) -> String,
    modifier: Modifier = Modifier,
    sectionContent: @Composable LazyItemScope.(T) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    val state = rememberLazyListState()
    // Height in pixels, refreshed on each global positioning. It is read only to compute the
    // scroll offset when the last section is expanded.
    var columnHeight by remember { mutableIntStateOf(0) }

    // Every section starts collapsed. Because the map is remembered against sections, passing a
    // new list resets every flag.
    val collapseState = remember(sections) {
        sections.map { key(it) to true }.toMutableStateMap()
    }

    // Heights stay at 0.dp until the hidden measurement reports a size through LaunchedEffect.
    val heightState = remember(sections) {
        sections.map { key(it) to 0.dp }.toMutableStateMap()
    }
    LazyColumn(
        modifier
            .onGloballyPositioned { columnHeight = it.size.height },
        state = state,
    ) {
        // Each section emits two items, a header and then a body, so the header of section idx
        // sits at list index idx * 2.
        sections.forEachIndexed { idx, day ->
            val id = key(day)
            // A key that is missing from the map is treated as collapsed.
            val collapsed = collapseState[id] ?: true
            item(key = id) {
                HorizontalDivider()
                Row(
                    modifier = Modifier
                        .clickable {
                            collapseState[id] = !collapsed
                            // Only expanding the last section triggers a scroll. The target is its
                            // header at idx * 2, with an offset of minus 80% of the column height.
                            // For example, a 1000 px column gives an offset of -800.
                            if (idx == sections.size - 1 && collapsed) {
                                coroutineScope.launch {
                                    state.animateScrollToItem(idx * 2, -(columnHeight * 0.8f).roundToInt())
                                }
                            }
                        }
                        .fillMaxWidth()
                        .background(colorResource(R.color.colorPageBackground))
                        .padding(horizontal = 15.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = header(day),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Icon(
                        imageVector = if (collapsed) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                        contentDescription = "",
                        tint = Color.Gray,
                    )
                }
            }
            item {
                // While expanded, the target is the measured height; while collapsed, it is zero.
                // Both directions animate over 500 ms, and an unmeasured body stays at zero until
                // its height arrives.
                val height by animateDpAsState(
                    targetValue = if (!collapsed) heightState[id] ?: 0.dp else 0.dp,
                    animationSpec = tween(500),
                    label = ""
                )
                MeasureViewSize(
                    viewToMeasure = {
                        Column {
                            // sectionContent is composed here and again in the visible copy, so
                            // any side effects it has run twice.
                            sectionContent(day)
                        }
                    },
                    content = { measuredSize ->
                        LaunchedEffect(measuredSize) {
                            // This reruns only when the measured size changes, and it updates the
                            // animation target of the body above.
                            heightState[id] = measuredSize.height
                        }
                        Column(modifier = Modifier.heightIn(max = height)) {
                            sectionContent(day)
                        }
                    }
                )
            }
        }
        // With n sections the list holds 2n + 1 items, and with none it holds zero.
        if (sections.isNotEmpty()) {
            item {
            }
        }
    }
}
