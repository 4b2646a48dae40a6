/*
 * Shows a modal bottom sheet of reception documents, with a loading state, an empty state and
 * optional refresh and save-all buttons. The caller owns the list and the isSaving flag, and the
 * sheet only reports the user's choices back through callbacks. Tapping a document or the refresh
 * button first animates the sheet closed in a coroutine, then calls onDismiss and the matching
 * callback. The save-all button closes the sheet without waiting for that animation.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonScaleable
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * docs has three states: null shows a loading indicator, an empty list shows an error text, and a
 * non-empty list shows tappable rows. Each optional callback adds its button only when it is
 * non-null, and isSaving puts the save button into a disabled, spinning state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectDocumentDialog(
    docs: List<ReceptionDocumentEntity>?,
    onDismiss: () -> Unit,
    onSelect: (ReceptionDocumentEntity) -> Unit,
    onUpdateDocuments: (() -> Unit)? = null,
    onSaveAll: ((List<ReceptionDocumentEntity>) -> Unit)? = null,
    isSaving: Boolean = false
) {
    // Scope tied to this composition, needed to run the suspending hide() animation from click
    // handlers.
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded opens the sheet straight to full height with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {
        // Title is centered across the whole sheet width.
        TextH3(
            text = "Просмотр документов",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.default_padding)))
        // One check covers both the loading and the empty case, and Kotlin smart-casts docs to
        // non-null in the else branch, so items(docs) needs no assertion.
        if (docs.isNullOrEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // null means the documents are still loading
                if (docs == null) {
                    LoadingIndicator(
                        modifier = Modifier.width(40.dp),
                    )
                    SecondaryText(text = "Загрузка данных")
                } else {
                    PrimaryTextError(text = "Документы не найдены")
                }
            }
        } else {
            // The 250dp minimum height keeps the sheet from shrinking to a sliver when only one or
            // two documents are listed.
            LazyColumn(
                modifier = Modifier
                    .heightIn(min = 250.dp)
                    .padding(horizontal = 15.dp)
            ) {
                items(docs) { entity ->
                    Row(
                        modifier = Modifier
                            .padding(vertical = 8.dp)
                            .fillMaxWidth()
                            .clickable {
                                // hide() suspends until the closing animation ends, and
                                // invokeOnCompletion runs once the job finishes, whether it
                                // completed normally or was cancelled, so the callbacks still
                                // fire.
                                scope
                                    .launch {
                                        sheetState.hide()
                                    }
                                    .invokeOnCompletion {
                                        // onDismiss runs before onSelect, so the caller clears its
                                        // dialog state before handling the chosen entity.
                                        onDismiss.invoke()
                                        onSelect.invoke(entity)
                                    }
                            },
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon is picked by file name suffix: "report.pdf" gets the PDF icon
                        // and "report.doc" gets the list icon. endsWith is case-sensitive, so
                        // "REPORT.PDF" also gets the list icon.
                        Image(
                            modifier = Modifier.width(32.dp),
                            painter = painterResource(
                                id = if (entity.fileName.endsWith("pdf"))
                                    R.drawable.ic_pdf
                                else
                                    R.drawable.ic_list
                            ),
                            contentDescription = null
                        )
                        PrimaryText(text = entity.title)
                    }
                }
            }
        }
        // Each button uses weight(1f, fill), where fill is true only when the other button is also
        // shown. Two buttons therefore split the width equally, while a single button is not
        // stretched to the full width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, bottom = 15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            if (onUpdateDocuments != null) {
                PrimaryButtonScaleable(
                    text = "Обновить",
                    modifier = Modifier.weight(1f, onSaveAll != null),
                    onClick = {
                        scope
                            .launch {
                                sheetState.hide()
                            }
                            .invokeOnCompletion {
                                onDismiss.invoke()
                                onUpdateDocuments.invoke()
                            }
                    }
                )
            }
            // The gap is added only when both buttons are present.
            if ((onUpdateDocuments != null) && (onSaveAll != null)) {
                Spacer(modifier = Modifier.width(15.dp))
            }
            if (onSaveAll != null) {
                // The label switches while the caller reports that a save is in progress.
                val buttonText = if (!isSaving) "Сохранить все" else "Сохранение ..."
                // enabled requires a non-empty list and no save underway, so the click can only
                // run while docs holds items. Unlike the other actions, onClick dismisses at once
                // and calls onSaveAll without hiding the sheet first.
                PrimaryButtonScaleable(
                    text = buttonText,
                    modifier = Modifier.weight(1f, onUpdateDocuments != null),
                    enabled = !docs.isNullOrEmpty() && !isSaving,
                    icon = {
                        if (isSaving) {
                            // While saving, a white spinner with a transparent track takes the
                            // place of the download icon.
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = colorResource(id = R.color.colorWhite),
                                strokeWidth = 3.dp,
                                trackColor = Color.Transparent
                            )
                        } else {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_download),
                                contentDescription = null,
                                tint = colorResource(id = R.color.colorWhite)
                            )
                        }
                    },
                    onClick = {
                        onDismiss.invoke()
                        onSaveAll.invoke(docs!!)
                    }
                )
            }
        }
        // Bottom space is 15dp on API levels above Q (29) and 40dp on Q and below.
        Spacer(
            modifier =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                Modifier.height(15.dp)
            else
                Modifier.height(40.dp)
        )
        // navigationBarsPadding on an empty Spacer gives it the height of the navigation bar
        // inset, which keeps the buttons clear of the system bar.
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}
