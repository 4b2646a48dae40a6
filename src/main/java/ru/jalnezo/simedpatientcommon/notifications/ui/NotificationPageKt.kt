/*
 * Shows the detail screen for one notification, chosen by id from the notification list held in an
 * activity-scoped NotificationsViewModel. When the notification is found, a launched effect marks
 * it read and loads its image. The page then renders the title with a delete icon, the formatted
 * start time, the image, the linkified content and any action buttons. The action button is chosen
 * first by the object type and then, as a fallback, by the notification type. Navigation, deletion
 * and recording are left to the caller's callbacks; the page only decides which of them to offer.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import java.text.SimpleDateFormat
import java.util.Locale

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH1

/**
 * Centers a small primary button in a full-width row, 15dp below the content above it; all action
 * buttons at the bottom of the page share this layout.
 */
@Composable
private fun Button(text: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.Center,
        Alignment.Top
    ) {
        PrimaryButtonSmall(text, Modifier.padding(top = 15.dp), onClick = onClick)
    }
}

@Composable
fun NotificationPage(
    id: Int,
    onDelete: (notificationId: Int) -> Unit,
    onRecord: (notification: NotificationApp) -> Unit,
    onReview: (notification: NotificationApp) -> Unit,
    onShowRecord: (notification: NotificationApp, withActiveRecords: Boolean) -> Unit,
    onShowEMR: (notification: NotificationApp) -> Unit,
    onShowContract: (notification: NotificationApp) -> Unit,
) {
    // The composition context must be a ComponentActivity; any other context makes this cast
    // throw.
    val activity = LocalContext.current as ComponentActivity

    // Both view models are scoped to the activity rather than to this screen. The notification
    // list and the record-starting flag are therefore the same instances other screens in the
    // activity use.
    val model: NotificationsViewModel =
        viewModel(viewModelStoreOwner = activity)
    val recordModel: ReceptionRecordViewModel =
        viewModel(viewModelStoreOwner = activity)

    val notifications by model.notifications.collectAsState()
    // True while a reception record is being started elsewhere; it disables the record button
    // below so it can't be tapped again in the meantime.
    val isRecordStarting by recordModel.isRecordStarting.collectAsState()

    // The lookup runs only when id changes, against the list as it stands at that composition. It
    // yields null when no notification has that id.
    val notification: NotificationApp? =
        remember(id) { notifications.firstOrNull { it.notificationId == id } }
    // Formats the start millis as day.month.year and 24-hour hour:minute in the device's default
    // time zone. Locale.US keeps the digits Latin. The result is null when there is no
    // notification or no start time.
    val dateStringWithTime = remember(notification) {
        notification?.datetimeStartMillis?.let {
            SimpleDateFormat(
                "dd.MM.yyyy HH:mm",
                Locale.US
            ).format(it)
        }
    }
    // Holds null until the effect below finishes loading; the image is drawn only once this is
    // set.
    val imageBitmapState = remember { mutableStateOf<ImageBitmap?>(null) }

    // Marks the notification as read and loads its image, if any
    LaunchedEffect(notification) {
        notification?.let { notificationNotNull ->
            if (!notificationNotNull.isShown) {
                // Only unread notifications are reported, so reopening a notification that has
                // already been shown sends no further read request.
                model.readNotifications(listOf(notificationNotNull.notificationId))
            }

            if (notificationNotNull.isImageExist) {
                // Passes the page's id, which equals notificationNotNull.notificationId because
                // the notification was found by that id.
                imageBitmapState.value = model.loadNotificationImage(id)
            }
        }
    }

    // The page scrolls only when a notification is shown. The not-found message needs the plain
    // page so that fillMaxSize and wrapContentSize can center it.
    Page(if (notification != null) Modifier.verticalScroll(rememberScrollState()) else Modifier) {
        if (notification == null) {
            PrimaryTextError(
                "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e",
                Modifier
                    .fillMaxSize()
                    .wrapContentSize(),
                TextAlign.Center
            )
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                // This is the only weighted child in the row. It takes all the width left after
                // the icon button, so a long title wraps instead of pushing the icon off screen.
                TextH1(notification.title, Modifier.weight(0.9f))

                // Turning off the minimum touch-target enforcement stops the IconButton from
                // padding itself out to the Material minimum size. The cross icon can then sit
                // close to the title.
                CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                    IconButton(
                        onClick = { onDelete(id) },
                        modifier = Modifier.padding(start = 15.dp, top = 5.dp)
                    ) {
                        Icon(
                            painter = androidx.compose.ui.res.painterResource(id = R.drawable.cross),
                            tint = androidx.compose.ui.res.colorResource(R.color.colorTextThird),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                }
            }

            // The date line is skipped entirely when there is no start time, so no blank gap is
            // left.
            if (dateStringWithTime != null) {
                Text(
                    dateStringWithTime,
                    Modifier
                        .padding(top = 5.dp, bottom = 15.dp),
                    colorResource(R.color.colorTextThird),
                    12.sp
                )
            }

            imageBitmapState.value?.let {
                Image(
                    it,
                    null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 15.dp),
                    contentScale = ContentScale.FillWidth
                )
            }

            LinkifyText(notification.content)

            // The record button is independent of the action button chosen below, so a
            // notification can show both.
            if (notification.allowRecord) {
                PrimaryButtonSmall(
                    "\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c\u0441\u044f \u043d\u0430 \u043f\u0440\u0438\u0451\u043c",
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 15.dp),
                    enabled = !isRecordStarting
                ) {
                    onRecord(notification)
                }
            }

            // The object type decides first. Document review, reception record and EMR types each
            // get their own button, and every other object type falls through to the type-based
            // branch.
            when (ApplicationNotificationType.getValue(notification.objectType)) {
                ApplicationNotificationType.DocumentForReview,
                ApplicationNotificationType.DocumentForReviewAdvanced -> Button("\u041e\u0446\u0435\u043d\u0438\u0442\u044c \u043f\u0440\u0438\u0451\u043c") {
                    onReview(notification)
                }

                ApplicationNotificationType.reception_record -> Button("\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u0437\u0430\u043f\u0438\u0441\u044f\u043c") {
                    onShowRecord(notification, false)
                }

                ApplicationNotificationType.emr_documents -> Button("\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043c\u0435\u0434\u0438\u0446\u0438\u043d\u0441\u043a\u043e\u0439 \u043a\u0430\u0440\u0442\u0435") {
                    onShowEMR(notification)
                }

                else -> when (notification.type) {
                    // The fallback uses the notification's own type. Only the contract-signing and
                    // reception-document-signing results get a button; any other type shows no
                    // action button.
                    NotificationType.SignContractResult -> Button("\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u0432 \u043f\u0440\u043e\u0444\u0438\u043b\u044c") {
                        onShowContract(notification)
                    }
                    NotificationType.SignReceptionDocumentResult -> Button("\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043f\u043e\u0441\u0435\u0449\u0435\u043d\u0438\u044e") {
                        // Passing true, unlike the reception_record branch above, asks the caller
                        // to show records with active records included.
                        onShowRecord(notification, true)
                    }
                    else -> Unit
                }
            }
        }
    }
}
