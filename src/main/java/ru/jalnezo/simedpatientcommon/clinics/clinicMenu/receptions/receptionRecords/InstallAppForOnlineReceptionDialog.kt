/*
 * Shows a modal bottom sheet explaining that a separate video-call app must be installed before
 * joining a remote appointment, with an illustration of the recommended sign-in option and two
 * buttons. The store button builds a store deep link from a package id held in a string resource,
 * opening the store app or falling back to the web store page. Either button then hides the sheet
 * and calls onDismiss, in that order. The caller decides whether the sheet is composed and is
 * expected to react to onDismiss.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall

@Composable
fun InstallAppForOnlineReceptionDialog(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Requires the composition to be hosted directly in a ComponentActivity; the cast throws for
    // any other context.
    val activity = context as ComponentActivity
    // Skipping the partially expanded state makes the sheet open and hide in one step, at full
    // height.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    // Scope bound to this composition, so the suspending hide() can be started from the click
    // callbacks below.
    val coroutineScope = rememberCoroutineScope()
    // A swipe down or an outside tap reports here and calls onDismiss without going through the
    // explicit hide used by the buttons.
    ModalBottomSheet(
        onDismissRequest = { onDismiss() },
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {
        // Navigation bar padding keeps the buttons above the system bar, and vertical scrolling
        // keeps the buttons reachable on short screens.
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(
                    horizontal = 15.dp,
                    vertical = 0.dp
                )
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Для участия в дистанционном приеме необходимо установить приложение TrueConf.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                textAlign = TextAlign.Center
            )
            // This line and the bold line below read as one sentence, with only the recommended
            // sign-in option emphasised.
            Text(
                text = "После установки приложения на экране авторизации рекомендуется выбрать вариант",
                modifier = Modifier
                    .fillMaxWidth(),
                textAlign = TextAlign.Center
            )
            Text(
                text = "войти с помощью Google",
                modifier = Modifier
                    .fillMaxWidth(),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // A null description marks the illustration as decorative, so screen readers skip it.
            Image(
                painter = painterResource(id = R.drawable.another_auto_autorization),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = 0.dp,
                        vertical = 10.dp
                    )
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                PrimaryButtonSmall(
                    text = "Перейти в Google Play",
                    onClick = {
                        val getDownloadLink = activity.resources.getString(R.string.download_true_config)
                        try {
                            // The market scheme targets an installed store app. If no activity
                            // handles it, ActivityNotFoundException switches to the https page
                            // with the same id.
                            activity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$getDownloadLink")
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            // No store app installed: fall back to the web page
                            activity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$getDownloadLink")
                                )
                            )
                        } finally {
                            // Placed in finally so the sheet closes after either launch path.
                            // hide() suspends until the slide-out animation ends, and only then is
                            // the caller notified.
                            coroutineScope.launch {
                                sheetState.hide()
                                onDismiss()
                            }
                        }
                    },
                )
                // Cancel runs the same hide-then-dismiss sequence without opening anything.
                PrimaryButtonSmall(
                    text = "Отмена",
                    onClick = {
                        coroutineScope.launch {
                            sheetState.hide()
                            onDismiss()
                        }
                    }
                )

            }
        }
    }

}
