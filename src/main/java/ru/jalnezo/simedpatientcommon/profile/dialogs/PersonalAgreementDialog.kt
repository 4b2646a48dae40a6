/*
 * Shows UserConsentDialog inside a modal bottom sheet that fills 90% of the screen height. Accept
 * or cancel first calls onAccept or onDismiss, then animates the sheet closed, and only after that
 * calls onDismissRequest. A swipe or a tap outside calls onDismissRequest directly, with neither
 * onAccept nor onDismiss.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

@Composable
fun PersonalAgreementDialog(
    doc: DocumentData? = null,
    error: String? = null,
    onDismiss: () -> Unit = {},
    onAccept: () -> Unit = {},
    onDismissRequest: () -> Unit = {},
) {
    // The screen height in dp is scaled and rounded, so an 800 dp screen gives a 720 dp column.
    val screenHeight =
        (LocalConfiguration.current.screenHeightDp * 0.9F).roundToInt()
    // Passing true skips the partially expanded state, so the sheet opens fully.
    val sheetState = rememberModalBottomSheetState(true)
    val scope = rememberCoroutineScope()

    // Animates the sheet away, then reports the dismissal
    val hide = { scope.launch { sheetState.hide() }.invokeOnCompletion { onDismissRequest() } }

    // The sheet's own dismissal goes straight to onDismissRequest and does not go through hide.
    ModalBottomSheet(onDismissRequest = onDismissRequest, sheetState = sheetState, containerColor = colorResource(R.color.colorWhite)) {
        Column(
            modifier =
                Modifier
                    .padding(bottom = 15.dp)
                    .height(screenHeight.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            UserConsentDialog(
                document = doc,
                error = error,
                onAccept = { onAccept(); hide() },
                onCancel = { onDismiss(); hide() },
                acceptButton = "Подтвердить",
                useAsyncAcceptAction = false,
            )
        }
    }
}
