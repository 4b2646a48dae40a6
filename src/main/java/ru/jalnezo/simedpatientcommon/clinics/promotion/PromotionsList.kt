/*
 * Shows a horizontal strip of promotion banners taken from an activity-scoped PromotionViewModel,
 * and routes taps on them by content type. PromotionsList collects the promotions state, reads the
 * cell-style setting once, and renders each entry through PromotionItem. Each item asks the view
 * model to fetch its banner while bannerImage is null, shows a shimmer until then, and fades in
 * the decoded bitmap once it exists. Both composables get the view model through
 * viewModel(activity), so the list and every item work on the same instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentType
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

@Composable
private fun PromotionItem(promotion: Promotion, viewType: Int, onClick: (Promotion) -> Unit) {
    // The cast requires the composable to be hosted in a ComponentActivity, which is also the
    // owner the view model is scoped to.
    val context = LocalContext.current as ComponentActivity
    val promotionViewModel: PromotionViewModel = viewModel(context)

    // Keyed on the id, so the load is requested once per promotion rather than on every
    // recomposition, and only while no banner is present.
    LaunchedEffect(promotion.id) {
        // Подгружаем баннер, если он ещё не загружен
        if (promotion.bannerImage == null)
            promotionViewModel.getPromotion(promotion.id)
    }
    // Only the value 2 gives a circle; any other value, including the default 1, gives rounded
    // corners.
    val imageShape = when(viewType) {
        2 ->  CircleShape //круг
        else -> RoundedCornerShape(7.dp)
    }
    // The grey background and the clip use the same shape, so the shimmer, image and overlay stay
    // inside the circle or rounded rectangle.
    Box(
        modifier = Modifier
            .size(120.dp)
            .background(
                Color(0xFFEEEEEE),
                shape = imageShape
            )
            .clip(imageShape)
            .then(
                when {
                    // The shimmer marks a banner still loading; the border replaces it once
                    // bannerImage is set.
                    promotion.bannerImage == null -> Modifier.shimmerEffect()
                    else -> Modifier.border(1.dp, colorResource(R.color.colorLine), imageShape)
                })
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // Taps are ignored until the banner has loaded, and indication = null means no
                // ripple is drawn.
                if (promotion.bannerImage != null) {
                    onClick(promotion)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Visibility follows decodedBitmap rather than bannerImage, so the image fades in only
        // once a bitmap is available.
        AnimatedVisibility(
            visible = promotion.decodedBitmap != null,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Отображаем сам баннер
                Image(
                    bitmap = promotion.decodedBitmap!!,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Затемняем баннер под текстом
                if (!promotion.bannerText.isNullOrEmpty()) {
                    // A 10% black layer under the text, drawn only when there is text to show.
                    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.1f)))
                    Text(promotion.bannerText, modifier = Modifier
                        .wrapContentSize()
                        .padding(5.dp)
                        .let {
                            // In circle mode the text stays centred by the parent Box's alignment;
                            // otherwise it sits at the bottom-left corner.
                            if (viewType == 2) it else it.align(Alignment.BottomStart)
                        },
                        color = Color.White, textAlign = when(viewType) {
                            2 -> TextAlign.Center
                            else -> TextAlign.Left
                        })
                }

            }
        }


    }
}

/**
 * The whole row is hidden while the list is empty, and onShowPromotion is called only for
 * message-type promotions.
 */
@Composable
fun PromotionsList(onShowPromotion: (Promotion) -> Unit) {
    val context = LocalContext.current as ComponentActivity
    val promotionViewModel: PromotionViewModel = viewModel(context)
    // collectAsState recomposes the list each time the view model publishes a new promotions list.
    val promotions = promotionViewModel.promotions.collectAsState()

    // Получаем настройку viewType
    val viewType = remember {
        // Read once per composition through remember, using the clinic id from DataPathDefault and
        // falling back to 1, which means rounded cells.
        SettingsManager.getIntOption(
            context,
            DataPathDefault.clinicIdLoadFromXml(context),
            SettingType.BannerLinearListCellType,
            1
        )
    }

    AnimatedVisibility(visible = promotions.value.isNotEmpty()) {
        LazyRow(
            contentPadding = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(promotions.value) { promotion ->
                PromotionItem(promotion, viewType) { clickedPromotion ->
                    promotionViewModel.onShowPromotion(clickedPromotion.id)
                    // onShowPromotion on the view model runs for every tap, whatever the content
                    // type, before the branch below.
                    when (clickedPromotion.contentType) {
                        PromotionContentType.SimpleMessage,
                        PromotionContentType.MultipageMessage -> {
                            // The selection is stored before the callback runs, so whatever screen
                            // the callback opens can read it from the shared view model.
                            promotionViewModel.setSelectedPromotion(clickedPromotion)
                            onShowPromotion(clickedPromotion)
                        }
                        // A promotion whose link is null does nothing on tap.
                        PromotionContentType.ExternalLink -> {
                            // Открываем ссылку в браузере
                            clickedPromotion.link?.let { url ->
                                try {
                                    val intent = Intent(Intent.ACTION_VIEW).apply {
                                        data = Uri.parse(url)
                                    }
                                    // startActivity throws when no installed app can handle the
                                    // URI; the catch turns that into a long toast instead of a
                                    // crash.
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    // The toast is posted through runOnUiThread on the activity.
                                    context.runOnUiThread {
                                        Toast.makeText(
                                            context,
                                            "Не удалось открыть ссылку",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        }
                        else -> { /* Ничего не делаем для остальных типов */ }
                    }
                }
            }
        }
    }
}
