/*
 * Shows a modal bottom sheet saying that drawing up a contract needs identity document details,
 * with one button that hides the sheet and then calls onAccept. The legalPersonMode flag switches
 * both the message and the button label between the user's own document and the document of a
 * minor's legal representative. Closing the sheet any other way, such as by swiping it down, goes
 * through onDismissRequest instead.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

@Composable
fun SetIdentityDocumentDialog(
        onDismissRequest: () -> Unit = {},
        onAccept: () -> Unit = {},
        legalPersonMode: Boolean = true,
    ) {

    // The scope follows this composition, and it is needed because state.hide() is a suspend call
    // that can't run directly in a click handler.
    val coroutineScope = rememberCoroutineScope()
    // The same state is given to the sheet and used by the button, so the button hides this very
    // sheet.
    val state = rememberModalBottomSheetState()

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = state,
        containerColor = colorResource(id = R.color.colorWhite),
    ) {

        Column(modifier = Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            TextH3(text = "Оформление договора")

            Spacer(modifier = Modifier.height(5.dp))

            // With legalPersonMode true, which is the default, the text asks for the legal
            // representative's document for a minor; with false it asks for the user's own.
            PrimaryText(
                text = if (!legalPersonMode) "Для оформления договора необходимо указать сведения о документе, удостоверяющем личность"
                else "Для оформления договора с несовершеннолетним необходимо указать сведения о документе, удостоверяющем личность законного представителя",
                textAlign = TextAlign.Center)

            HorizontalDivider(
                modifier = Modifier.padding(top = 7.dp),
                thickness = 1.dp,
                color = colorResource(id = R.color.colorLine)
            )

            TextButton(
                onClick = {
                    coroutineScope
                        .launch { state.hide() }
                        .invokeOnCompletion {
                            // This runs once the hide coroutine ends, whether it finishes or is
                            // cancelled, so onAccept fires only after the hide animation has
                            // stopped.
                            onAccept()
                        }
                }
            ) {
                Text(
                    text = if (!legalPersonMode) "Ввести документ, удостоверяющий личность"
                    else "Ввести документ законного представителя",
                    color = colorResource(id = R.color.colorPrimary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            // On API 30 and above this gap is 7dp; on API 29 and below it is 40dp.
            Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > 29) 7.dp else 40.dp))

            // Отступ снизу под панель навигации
            Spacer(modifier = Modifier.navigationBarsPadding())

        }

    }

}
