/*
 * Shows a promotion as full-screen pages that advance on a timer, each with an optional background
 * image, header and linked text, and a segmented progress bar on top. Composable state holds the
 * current page, its progress, the shown bitmap, the pause flag and the record-button flag. One
 * effect preloads images, and another runs the progress timer for the current page and moves on
 * when it fills. Taps on the right or left third of the screen, or on a segment, change the page
 * directly. On the last page a record button may appear, which hands the promotion to onRecord.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.detectPressGestures

@Composable
fun PromotionMultiPage(
    promotion: Promotion,
    pageDurationMs: Int = 5000,
    onClose: () -> Unit,
    onRecord: (Promotion) -> Unit
) {
    // The context is cast to ComponentActivity so both view models are scoped to the activity and
    // shared with other screens that use the same store owner.
    val context = LocalContext.current as ComponentActivity
    val viewModel = viewModel<PromotionViewModel>(viewModelStoreOwner = context)
    val receptionViewModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = context)

    val density = LocalDensity.current
    // The screen width is converted from dp to pixels, for example 360dp at density 3 gives
    // 1080px, so it matches the pixel offsets passed to onBackground from the text.
    val screenWidth = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx().toInt() }


    var currentPage by remember { mutableIntStateOf(0) }
    var progress by remember { mutableFloatStateOf(0f) }
    var imageBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var showButton by remember { mutableStateOf(false) }
    // While true, the page timer is paused, because the transition effect restarts and returns at
    // once.
    var isPressed by remember { mutableStateOf(false) }

    val isStartingReception by receptionViewModel.isRecordStarting.collectAsState()

    // Every later step indexes promotion.items[currentPage], so an empty promotion is closed
    // before any of it runs.
    if (promotion.items.isEmpty()) {
        onClose()
        return
    }

    // Предзагрузка всех изображений, если они есть
    LaunchedEffect(Unit) {
        // Only the bitmap for the page shown at that moment is assigned here. For the other pages,
        // the transition effect asks getPromotionContentItem when each one becomes current.
        promotion.items.forEachIndexed { index, item ->
            if (item.hazImage) {
                val bitmap = viewModel.loadPromotionContentItem(item.itemId)
                if (index == currentPage && bitmap != null) {
                    imageBitmap = bitmap
                }
            }
        }
    }

    // Обработка перехода между страницами
    LaunchedEffect(currentPage, imageBitmap, isPressed) {

        // A long press changes isPressed, which cancels the running timer coroutine. Returning
        // here keeps the progress where it stopped, and releasing restarts the effect so it
        // resumes from that value rather than from zero.
        if (currentPage < 0 || currentPage > promotion.items.size || isPressed) return@LaunchedEffect

        // Assigning a different bitmap changes a key of this effect, so it restarts with the new
        // image in place.
        imageBitmap = viewModel.getPromotionContentItem(promotion.items[currentPage].itemId)
        // A page that expects an image makes no progress until it arrives. The page waits until a
        // bitmap arrives and the key change reruns the effect.
        if (promotion.items[currentPage].hazImage && imageBitmap == null) return@LaunchedEffect

        // Прогресс накапливается по мере показа
        if (progress < 1f) {
            delay(30L)
            while (true) {
                // Each 30 ms tick adds 30/pageDurationMs. With the default 5000 ms, that is 0.006
                // per tick, so a page fills in about 167 ticks.
                progress += 30f / pageDurationMs
                progress = progress.coerceAtMost(1f)
                if (progress >= 1f) break
                delay(30L)
            }
        }


        // Advancing currentPage changes the effect key, which starts the timer for the next page.
        // On the last page, the effect ends here and only shows the button when recording is
        // allowed.
        if (currentPage + 1 < promotion.items.size) {
            progress = 0f
            currentPage += 1
        } else if (promotion.allowRecord) {
            showButton = true
        }
    }


    // This is remembered once, and it reads and writes the state delegates directly, so it always
    // sees the current page. The width is split into thirds in integer pixels. For width 1080, x
    // above 720 goes forward, x below 360 goes back, and the middle third does nothing.
    val onBackground: (Offset, Int) -> Unit = remember {
        { offset, width ->
            if (offset.x > width * 2 / 3) {
                if (currentPage + 1 < promotion.items.size) {
                    currentPage += 1
                    progress = 0f
                } else {
                    // На последней странице сначала завершаем прогресс, затем закрываем ролик
                    if (progress < 1f) {
                        progress = 1f
                        if (promotion.allowRecord)
                            showButton = true
                    } else {
                        onClose()
                    }
                }
            } else if (offset.x < width / 3) {
                // Going back from the first page stays on page 0 and only restarts its progress.
                currentPage = (currentPage - 1).coerceAtLeast(0)
                progress = 0f
            }
        }
    }


    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
            .pointerInput(Unit) {
                // A tap navigates using the Box's own pixel width. A long press holds the
                // slideshow paused until it is released.
                detectPressGestures(
                    onTap = { offset -> onBackground(offset, size.width) },
                    onLongPress = { offset -> isPressed = true },
                    onLongPressEnd = { isPressed = false }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {

        // Until a bitmap is available, a bundled drawable fills the screen. Both images are
        // stretched with FillBounds, ignoring aspect ratio.
        if(imageBitmap == null)
            Image(
                painter = painterResource(id = R.drawable.promotion_background_history),
                modifier = Modifier.fillMaxSize(),
                contentDescription = null,
                contentScale = ContentScale.FillBounds
            )
        else
            Image(
                bitmap = imageBitmap!!,
                modifier = Modifier.fillMaxSize(),
                contentDescription = null,
                contentScale = ContentScale.FillBounds
            )

        // A page that expects an image shows a loading indicator instead of its text until the
        // bitmap arrives.
        if(promotion.items[currentPage].hazImage && imageBitmap == null)
            FullScreenLoadingIndicator(false)
        else {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .animateContentSize()
                    .fillMaxWidth()
                    .padding(
                        start = 15.dp,
                        top = 0.dp,
                        end = 15.dp,
                        bottom = 20.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally

            ) {

                // Crossfade keys on the page index, so the header and text fade between pages
                // while the button column below stays in place.
                Crossfade(
                    targetState = currentPage,
                    label = "promotions_multipage_text"
                ) { targetPage ->
                    val item = promotion.items[targetPage]
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.Start
                    ){
                        if (item.header != null)
                            Text(
                                text = item.header,
                                color = Color.White,
                                fontSize = dimensionResource(id = R.dimen.head_fragment).value.sp,
                                fontWeight = FontWeight.Bold,
                            )

                        if (item.text != null) {
                            // Clicks on the text go to the same tap handler, measured against the
                            // screen width in pixels, because this offset does not come from the
                            // Box's pointerInput.
                            LinkifyText(
                                text = item.text,
                                color = colorResource(R.color.colorPrimary),
                                linkColor = Color.White,
                                onClick = { offset -> onBackground(offset, screenWidth) }
                            )
                        }
                    }
                }

                // The fixed 48dp height reserves room for the button, so the text above does not
                // shift when it fades in.
                Column(
                    modifier = Modifier.height(48.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The button also requires the last page, so stepping back hides it again even
                    // though showButton stays true.
                    AnimatedVisibility(
                        visible = showButton && currentPage == promotion.items.size - 1,
                        enter = fadeIn(),
                        exit = fadeOut()
                    ) {
                        // The button is disabled while the reception view model reports that a
                        // record is being started.
                        PrimaryButtonSmall(
                            text = "Записаться",
                            enabled = !isStartingReception,
                            onClick = { onRecord(promotion) }
                        )
                    }
                }
            }

        }

        // Индикатор сегментов

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopStart)
                .padding(15.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each segment shows its fill by position: full before the current page, the live
            // progress on the current page, and empty after it.
            promotion.items.forEachIndexed { index, _ ->
                val pageIsSelectedSource = remember { MutableInteractionSource() }

                LinearProgressIndicator(
                    progress = {
                        when {
                            index == currentPage -> progress
                            index < currentPage -> 1f
                            else -> 0f
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = pageIsSelectedSource,
                            indication = null
                        ) {
                            // Tapping a segment jumps straight to that page with progress reset.
                            // The ripple is turned off by passing a null indication.
                            currentPage = index
                            progress = 0f
                        },
                    color = colorResource(R.color.colorPrimary),
                    trackColor = colorResource(R.color.colorBackgroundGray),
                    strokeCap = StrokeCap.Round
                )
            }
        }
    }
}
