/*
 * Builds the error message for the current policy and shows it as centred error text across the
 * full width.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Текст ошибки полиса; при статусе [ActionStatus.Error] добавляется пояснение об отклонении запроса.
 */
@Composable
internal fun DMSEditErrorText(
    animatedVisibility: AnimatedVisibilityScope,
    currentPolicy: androidx.compose.runtime.State<InsurancePolicy?>
) {
    // The text is built in order: a fixed line saying the medical center rejected the request,
    // ending in a newline, is added only for status Error; then comes the policy's own error, or
    // the unknown_error string when the policy or its error is null.
    val errorDescriptionMessage = currentPolicy.value.let {
        var message = ""
        if (it?.status == ActionStatus.Error) message += "Запрос на передачу данных полиса ДМС отклонен медицинским центром.\n"
        // Example: status Error with error "X" gives the rejection line followed by "X", while
        // status InternalError with error "X" gives just "X".
        message += it?.error ?: stringResource(R.string.unknown_error)
        return@let message
    }
    PrimaryTextError(
        text = errorDescriptionMessage,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center
    )
}
