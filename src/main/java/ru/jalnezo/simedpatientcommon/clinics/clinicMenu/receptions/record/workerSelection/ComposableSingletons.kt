/*
 * Keeps three composable lambdas as fields of one object, so each is built once when the object is
 * first used and the same instance goes to every caller on the worker selection page.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

// Composable lambdas shared by the worker selection page
object `ComposableSingletons$WorkerSelectionPageKt` {
    /**
     * Shows a fixed placeholder through PlaceholderText; the literal is written as Unicode
     * escapes.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        PlaceholderText("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0444\u0438\u043b\u0438\u0430\u043b")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    internal val `lambda-2`: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_baseline_info_24),
            contentDescription = null,
            tint = colorResource(R.color.colorPrimary)
        )
    }

    /**
     * The LazyItemScope receiver means this only runs as an item of a lazy list; fillMaxSize
     * followed by wrapContentSize centres the text in the item's whole area.
     */
    internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u0412\u0440\u0430\u0447\u0438 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b",
            modifier = Modifier.fillMaxSize().wrapContentSize(),
            color = colorResource(R.color.placeholderText),
            textAlign = TextAlign.Center
        )
    }
}
