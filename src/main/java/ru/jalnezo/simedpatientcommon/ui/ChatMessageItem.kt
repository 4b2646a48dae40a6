/*
 * Draws one chat message as a Compose row, choosing a clinic or patient layout from the message
 * source. Both layouts wrap the shared MessageContent, which shows either the text or an image
 * fetched through the optional ChatMessageImageLoader, followed by a time-and-date line and, when
 * enabled, a read or unread icon. Clinic messages that are unread are reported through
 * onMessageRead once per messageId while the row stays composed.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

/**
 * Builds the footer label as the helper's time, a space, then its short dotted date; a new helper
 * is created on every call, so no parsed state is shared between messages.
 */
private fun getDateTimeString(dateTime: String) : String{

    val dateTimeHelper = DateTimeHelper()

    // Parce runs before SetDefaultTimeZone, and both run before time and getShortDottedDate are
    // read, so the two parts come from the same parsed value.
    dateTimeHelper.Parce(dateTime)
    dateTimeHelper.SetDefaultTimeZone()

    return dateTimeHelper.time + " " + dateTimeHelper.getShortDottedDate()
}

/**
 * Shared bubble body used by both clinic and patient layouts; the caller supplies colours and
 * decides whether the read icon appears.
 */
@Composable
private fun MessageContent(
    message: ChatMessage,
    textColor: Color,
    dateTimeColor : Color,
    showReadStatus: Boolean = true,
    loader: ChatMessageImageLoader?
) {

    // On first composition the loader's getImage result seeds the bitmap, so an image it already
    // holds shows at once. With no loader, the state starts as null.
    val imageState = remember { mutableStateOf(loader?.getImage(message.messageId)) }
    // The loading flag starts true only when getImage gave nothing. After that, only the effect
    // below clears it.
    val isImageLoading = remember { mutableStateOf(imageState.value == null) }

    // Keyed on Unit, so it runs once per composition of this item, and only for image messages
    // when a loader exists. When loadImage returns null, the bitmap stays null and the flag turns
    // false, so the placeholder is drawn instead of the spinner.
    LaunchedEffect(Unit) {
        if (loader != null && message.contentType == MessageContentType.Image) {
            imageState.value = loader.loadImage(message.messageId)
            isImageLoading.value = false
        }
    }

    Column {
        when (message.contentType) {
            MessageContentType.Text -> {
                Text(
                    text = message.message,
                    color = textColor,
                )
            }

            // An image message can end in three states: a bitmap, a spinner while the flag is
            // still true, or the no-photo drawable once loading ended without a bitmap.
            MessageContentType.Image -> {
                val bitmap = imageState.value
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier
                    )
                } else {
                    if (isImageLoading.value) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .size(40.dp),
                            color = textColor,
                            strokeWidth = 3.dp,
                            trackColor = Color.Transparent
                        )
                    } else {
                        Image(
                            painter = painterResource(R.drawable.ic_no_photo),
                            contentDescription = null,
                            modifier = Modifier,
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                }
            }
        }

        // Дата и время
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null dateTime drops the timestamp but keeps the row, so the read icon can still
            // appear on its own at the right edge.
            message.dateTime?.let {
                Text(
                    text = getDateTimeString(it),
                    fontSize = 10.sp,
                    color = dateTimeColor,
                )
            }
            // The spacer is drawn only together with the icon, so no gap is left after the
            // timestamp when read status is hidden.
            if (showReadStatus) {

                Spacer(modifier = Modifier.width(5.dp))
                // Иконка статуса прочитано/не прочитано

                Icon(
                    painter = painterResource(
                        if (message.readed) R.drawable.ic_read
                        else R.drawable.ic_unread
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(8.dp),
                    tint = dateTimeColor
                )

            }
        }
    }
}


/**
 * Clinic message layout: the logo avatar on the left, then the bubble, with 70dp kept free on the
 * right.
 */
@Composable
fun ClinicMessage(
    msg: ChatMessage,
    modifier: Modifier,
    loader: ChatMessageImageLoader?,
    onMessageRead: ((messageId: Long) -> Unit)?
) {
    // Keyed on messageId, so the callback fires again only if the row is shown with a different
    // message id. It fires only for unread messages whose source is Clinic, and nothing is sent
    // when the callback is null.
    LaunchedEffect(msg.messageId) {
        if (!msg.readed && msg.source == MessageSource.Clinic) {
            onMessageRead?.invoke(msg.messageId)
        }
    }

    // The caller's modifier is chained after fillMaxWidth and the end padding, so it adds to this
    // layout rather than replacing it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 70.dp)
            .then(modifier),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Image(
            modifier = Modifier
                .size(44.dp)
                .border(
                    1.dp,
                    colorResource(R.color.colorLine),
                    CircleShape)
                .clip(CircleShape),
            painter = painterResource(R.drawable.logo_small),
            contentDescription = null,
            contentScale = ContentScale.Fit,
        )
        Column(
            modifier = Modifier
                .background(
                    colorResource(R.color.colorClinicMessage),
                    RoundedCornerShape(
                        topStart = 3.dp,
                        topEnd = 10.dp,
                        bottomEnd = 10.dp,
                        bottomStart = 10.dp
                    )
                )
                .padding(8.dp)
        ) {
            // The read icon is shown only when a read callback was given, so clinic bubbles
            // without read tracking have no status icon.
            MessageContent(
                message = msg,
                textColor = colorResource(R.color.colorClinicMessageText),
                dateTimeColor = colorResource( R.color.colorClinicMessageDateTimeText),
                showReadStatus = onMessageRead!=null,
                loader = loader
            )
        }
    }
}

/**
 * Patient message layout: 70dp kept free on the left, the bubble, then a round text avatar on the
 * right; this layout never reports reads.
 */
@Composable
fun UserMessage(
    msg: ChatMessage,
    modifier: Modifier,
    loader: ChatMessageImageLoader?
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 70.dp)
            .then(modifier),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(0.9f) lets the bubble take the width that remains after the fixed 44dp avatar and
        // the 10dp spacing.
        Column(
            modifier = Modifier
                .background(
                    colorResource( R.color.colorUserMessage),
                    RoundedCornerShape(
                        topStart = 10.dp,
                        topEnd = 3.dp,
                        bottomEnd = 10.dp,
                        bottomStart = 10.dp
                    )
                )
                .padding(8.dp)
                .weight(0.9f)
        ) {
            MessageContent(
                message = msg,
                textColor = colorResource( R.color.colorUserMessageText),
                dateTimeColor = colorResource(R.color.colorUserMessageDateTimeText),
                loader = loader
            )
        }
        // Border comes before background and size in the chain; the circle is 44dp, matching the
        // clinic logo.
        Box(
            modifier = Modifier
                .border(
                    width = 1.dp,
                    color = colorResource( R.color.colorLine),
                    shape = CircleShape
                )
                .background(
                    color = colorResource(R.color.colorWhite),
                    shape = CircleShape
                )
                .size(44.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Вы",
                color = colorResource ( R.color.colorBlackText),
            )
        }
    }
}


/**
 * Entry point for a list item. The loader and onMessageRead are optional and default to null.
 */
@Composable
fun ChatMessageItem(
    msg: ChatMessage,
    modifier: Modifier = Modifier,
    loader: ChatMessageImageLoader? = null,
    onMessageRead: ((messageId: Long) -> Unit)?=null
) {
    // Patient messages go to UserMessage without onMessageRead, so only clinic messages can
    // trigger read reporting.
    when(msg.source)
    {
        MessageSource.Clinic-> ClinicMessage(msg, modifier, loader, onMessageRead)
        MessageSource.Patient-> UserMessage(msg, modifier, loader)
    }

}
