/*
 * Draws the header of a multi-step record flow: a page title, a row of numbered step boxes, and a
 * numbered section heading with an optional action link. RecordHeader reads the step index and the
 * confirmed and finished flags from an activity-scoped ReceptionRecordViewModel and turns them
 * into a one-based current step. It passes that step to Pagination, which marks each box as
 * visited, current or not reached. RecordPageHeader does not touch the ViewModel and works only
 * from its arguments.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings

@Composable
fun RecordHeader(showBackButton: Boolean = true) {
    val context = LocalContext.current as ComponentActivity
    // Scoping to the activity makes every composable that asks this way share one ViewModel
    // instance. It requires LocalContext to be a ComponentActivity.
    val viewModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = context)
    val currentPage by viewModel.pageIndex.collectAsState()
    val isConfirmedByUser by viewModel.isRecordConfirmedByUser.collectAsState()
    val isRecordFinished by viewModel.isRecordFinished.collectAsState()
    // With no keys, remember computes this once on first composition and keeps it across
    // recompositions. A flow that starts at StartRecord shows 7 steps; any other start page shows
    // 5.
    val pagesCount = remember {
        if (viewModel.startPage == RecordPage.StartRecord) 7
        else 5
    }

    // Confirmation is checked before finishing. With 5 pages, confirmed gives 5, so the last box
    // is current and the rest are visited. Finished gives 6, which matches no box, so all are
    // visited. Otherwise currentPage is used as is and treated as one-based.
    val pageIndex = if (isConfirmedByUser) pagesCount // последняя страница текущая
    else if (isRecordFinished) pagesCount + 1 // все страницы пройдены
    else currentPage // страница записи

    Column {
        PageHeader(
            text = "\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f \u043a \u0432\u0440\u0430\u0447\u0443",
            showBackButton = showBackButton,
            padding = PageHeaderDefaultPaddings(bottom = 10.dp)
        )

        HorizontalDivider()

        Pagination(modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp), pageCount = pagesCount, currentPage = pageIndex)

        HorizontalDivider()
    }
}

@Composable
fun RecordPageHeader(
    number: Int,
    title: String,
    showActionButton: Boolean = true,
    onActionClick: (() -> Unit)? = null
) {
    // Only section 1 (or lower) gets 16dp above and below; later sections get no vertical padding.
    Row(
        modifier = Modifier.padding(start = 15.dp, end = 10.dp, top = if (number > 1) 0.dp else 16.dp, bottom = if (number > 1) 0.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The highlight range spans the digits plus the dot: for number 12 the text is "12.
        // title", and the range 0 to 3 covers "12.".
        Text(
            modifier = Modifier.weight(0.9f),
            // номер вместе с точкой выделяется цветом
            text = AnnotatedString(
                "$number. $title",
                listOf(
                    AnnotatedString.Range(
                        SpanStyle(color = colorResource(R.color.colorWarning)),
                        0,
                        number.toString().length + 1
                    )
                )
            ),
            fontWeight = FontWeight.Bold
        )

        // Section 1 and lower never show the action button, whatever showActionButton says.
        if (showActionButton && number > 1) {
            TextButton(
                onClick = onActionClick ?: {},
                enabled = onActionClick != null,
                modifier = if (onActionClick == null) Modifier.alpha(0f) else Modifier
            ) {
                Text(
                    text = "Изменить",
                    style = LocalTextStyle.current.copy(textDecoration = TextDecoration.Underline),
                    color = colorResource(id = R.color.colorAccent),
                    lineHeight = 18.sp
                )
            }
        }
    }
}

@Composable
private fun Pagination(
    modifier: Modifier = Modifier,
    pageCount: Int = 7,
    currentPage: Int
) {
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        items(pageCount) { index ->

            val pagerState = when (index + 1) {
                currentPage -> PagerState.Current
                in 0..currentPage -> PagerState.Visited
                else -> PagerState.None
            }

            // Each box fades between its looks whenever its state changes.
            Crossfade(targetState = pagerState, label = "pager") { state ->
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .border(
                            width = if (state == PagerState.Current) 2.dp else 1.dp,
                            color = if (state == PagerState.None) colorResource(R.color.colorLine) else colorResource(R.color.colorPrimary),
                            shape = RoundedCornerShape(5.dp)
                        )
                        .background(
                            color = if (state == PagerState.Visited) colorResource(R.color.colorPrimary) else colorResource(R.color.colorWhite),
                            shape = RoundedCornerShape(5.dp)
                        )
                ) {
                    Text(
                        text = "${index + 1}",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize(),
                        color = when (state) {
                            PagerState.Visited -> colorResource(R.color.colorWhite)
                            PagerState.Current -> colorResource(R.color.colorBlackText)
                            PagerState.None -> colorResource(R.color.colorLine)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Visual state of one step box: None has a line-coloured border and digit, Current has a 2dp
 * primary border and dark digit, and Visited is filled with primary colour and has a white digit.
 */
private enum class PagerState {
    None,
    Current,
    Visited
}
