/*
 * Shows the first item of a promotion on a full page: bold header, image, linkified text and an
 * optional record button. Both view models are obtained with the activity as owner, so other
 * activity-scoped callers get the same instances. The image is read once from
 * getPromotionContentItem when the page is first composed; if that gives null, a launched effect
 * loads it, and until then only a loading indicator is shown. A tap on the page outside the button
 * calls onClose.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.R

@Composable
fun PromotionSinglePage(
    promotion: Promotion,
    onClose: () -> Unit,
    onRecord: (Promotion) -> Unit
) {
    
    // An empty items list renders nothing, and this return also ensures that items[0] below
    // exists.
    if (promotion.items.isEmpty()) return
    
    val activity = LocalContext.current as ComponentActivity
    val pVm = viewModel<PromotionViewModel>(activity)
    val rrVm: ReceptionRecordViewModel = viewModel(activity)
    
    val item = promotion.items[0]
    
    // The first value comes from getPromotionContentItem. Null means either no image or an image
    // not yet available, and the effect below fills in the second case.
    val imageState = remember {
        mutableStateOf(if (item.hazImage) pVm.getPromotionContentItem(item.itemId) else null)
    }
    
    // This is recomputed on every recomposition. For example, hazImage true with a null bitmap
    // means loading; once the effect stores a bitmap, the content is shown.
    val isLoading = item.hazImage && imageState.value == null
    
    val scrollState = rememberScrollState()
    val isProgress = rrVm.isRecordStarting.collectAsState()
    
    // Runs once per item id. The null check skips the load when the first lookup already returned
    // a bitmap. If the load returns null, isLoading stays true.
    LaunchedEffect(item.itemId) {
        if (item.hazImage && imageState.value == null) {
            imageState.value = pVm.loadPromotionContentItem(item.itemId)
        }
    }
    
    // Scrolling is attached only when content is shown, so the loading indicator takes the whole
    // page. A null indication means the close tap shows no ripple.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(15.dp)
            .then(if (!isLoading) Modifier.verticalScroll(scrollState) else Modifier)
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                onClick = onClose
            ),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start
    ) {
        
        if (isLoading)
            FullScreenLoadingIndicator()
        else {
            // Заголовок
            if (!item.header.isNullOrEmpty())
                Text(
                    text = item.header,
                    fontSize = dimensionResource(R.dimen.head_fragment).value.sp,
                    fontWeight = FontWeight.Bold
                )
            
            // Картинка
            if (item.hazImage)
                // Here hazImage is true and isLoading is false, so the value is non-null; let just
                // unwraps it.
                imageState.value?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.CenterHorizontally),
                        contentScale = ContentScale.FillWidth
                    )
                }
            
            // Текст
            if (!item.text.isNullOrEmpty())
                LinkifyText(
                    item.text,
                    color = colorResource(R.color.colorTextSecondary)
                )
            
            // Кнопка записи
            if (promotion.allowRecord)
                // The button shows its progress state whenever isRecordStarting in the shared view
                // model is true. Its click passes the whole promotion, not only the displayed
                // item.
                PrimaryButtonSmall(
                    text = "Записаться",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    isLoading = isProgress.value
                ) { onRecord(promotion) }
        }
        
    }
    
}
