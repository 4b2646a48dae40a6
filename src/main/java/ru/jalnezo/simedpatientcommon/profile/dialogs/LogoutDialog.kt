/*
 * Shows a fixed logout warning by passing a title, a message and both callbacks unchanged to
 * ConfirmationDialog.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

@Composable
fun LogoutDialog(
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    // trimIndent strips the shared indentation and the blank first and last lines of the raw
    // string.
    ConfirmationDialog(
        title = "Выход из профиля",
        message =
            """
            После выхода из профиля работа в приложении будет невозможна.
            Потребуется снова пройти процедуру регистрации.
            Вы уверены, что хотите выйти из профиля?
            """.trimIndent(),
        onDismiss = onDismiss,
        onAccept = onAccept,
    )
}
