/*
 * Holds fixed composable pieces for the identity-document screen: a navigation destination body, a
 * tinted edit icon and a centered confirmation text. Because they are object vals, callers reuse
 * one instance instead of building new lambdas.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.navigation.NavBackStackEntry
import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsIdentityDocumentPageKt {
    /**
     * Destination body: it takes the NavBackStackEntry but calls IdentityDocumentPage with no
     * arguments, so nothing from the back stack entry reaches the page.
     */
    internal val lambda_1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        IdentityDocumentPage()
    }
    /**
     * A null contentDescription makes accessibility services treat the icon as decorative; the
     * tint is read from a color resource at composition.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Create,
            contentDescription = null,
            tint = colorResource(R.color.colorPrimary)
        )
    }
    /**
     * The AnimatedVisibilityScope receiver means it can only be used as AnimatedVisibility
     * content; fillMaxWidth with TextAlign.Center centers the sent message across the whole row.
     */
    internal val lambda_3: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            text = stringResource(R.string.identity_document_sent),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center
        )
    }
}
