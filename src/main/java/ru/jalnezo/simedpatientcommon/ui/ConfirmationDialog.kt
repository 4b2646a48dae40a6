/*
 * Shows a yes/no confirmation dialog built on the Material 3 AlertDialog, with both buttons in the
 * primary color on a white container. The title is optional and the message is always shown; both
 * use the same optional alignment.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import ru.jalnezo.simedpatientcommon.R

/**
 * None of the callbacks hide the dialog by themselves; it stays on screen until the caller stops
 * composing it.
 */
@Composable
fun ConfirmationDialog(
    title: String? = null,
    message: String,
    align: TextAlign? = null,
    onAccept: () -> Unit,
    onDecline: (() -> Unit)? = null,
    onDismiss: () -> Unit
) {
    // Tapping outside the dialog or pressing back calls onDismiss. The NO button calls onDecline
    // when it is given and otherwise falls back to onDismiss, so declining and dismissing behave
    // the same unless the caller separates them.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onAccept, colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))) {
                Text("ДА")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDecline ?: onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))
            ) {
                Text("НЕТ")
            }
        },
        title = title?.let { { TextH3(it, textAlign = align) } },
        text = { PrimaryText(message, textAlign = align) },
        containerColor = colorResource(R.color.colorWhite)
    )
}
