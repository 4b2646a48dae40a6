/*
 * Shows a Banner whose title, message and button label come from the identity document string
 * resources, and forwards the caller's close and submit callbacks to it.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.Banner

@Composable
fun IdentityDocumentBanner(
    onClose: () -> Unit,
    onSubmit: () -> Unit
) {
    // The caller's onSubmit is passed in as Banner's onAccept, and the texts are read from the
    // current locale's resources each time this composes.
    Banner(
        title = stringResource(R.string.identity_doc_banner_header),
        message = stringResource(R.string.identity_doc_banner_text),
        buttonText = stringResource(R.string.identity_doc_banner_btn_text),
        onClose = onClose,
        onAccept = onSubmit
    )
}
