/*
 * Holds the reusable composable pieces of the DMS edit screen: two input placeholders, a delete
 * icon, a message shown while the policy is being sent, and a preview of the policy photo. Each
 * piece is a lambda kept in a property, so the same value can be passed to a placeholder, icon or
 * animated content slot.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

object `ComposableSingletons$DMSEditKt` {
    /**
     * The placeholder shows the expected day.month.year order for the date field.
     */
    internal var lambda_1: @Composable () -> Unit = {
        PlaceholderText(
            "дд.мм.гггг"
        )
    }

    /**
     * Without a content description, accessibility services read no label for this icon.
     */
    internal var lambda_2: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            tint = colorResource(R.color.colorPrimary)
        )
    }

    /**
     * The AnimatedVisibilityScope receiver limits this to AnimatedVisibility content, and the
     * centred text says the policy data was sent and a reply comes within minutes.
     */
    internal var lambda_3: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            text = "Информация о полисе ДМС передана в медицинский центр.\nОжидайте ответ в течение нескольких минут...",
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
    }

    /**
     * The placeholder asks the user to type a number.
     */
    internal var lambda_4: @Composable () -> Unit = {
        PlaceholderText(
            "Введите номер"
        )
    }

    // Shows the policy photo if present, otherwise a hint to add one
    internal var lambda_5: @Composable (ImageBitmap?) -> Unit = { bitmap ->
        bitmap?.let {
            // The photo fills half the width, and Fit scales it without cropping.
            Image(
                it,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(0.5f),
                contentScale = ContentScale.Fit
            )
        } ?: Text(
            text = "Вы можете добавить фото полиса ДМС (необязательно)",
            color = colorResource(R.color.placeholderText)
        )
    }
}
