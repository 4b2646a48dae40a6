/*
 * Three reusable composable slots: a warning-tinted error icon, a small loading indicator and a
 * primary-tinted delete icon. Being top-level vals, each lambda is built once and shared.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator

/**
 * A null contentDescription makes the icon decorative to accessibility services.
 */
internal val lambda1: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_baseline_error_outline_24),
        contentDescription = null,
        tint = colorResource(R.color.colorWarning),
    )
}

/**
 * Size precedes padding, so the outer box stays 22dp square and the indicator draws in the 22×21dp
 * area below the 1dp top inset.
 */
internal val lambda2: @Composable () -> Unit = {
    LoadingIndicator(modifier = Modifier
        .size(22.dp)
        .padding(start = 0.dp, top = 1.dp, end = 0.dp, bottom = 0.dp))
}

/**
 * Also decorative, tinted with the primary color.
 */
internal val lambda3: (@Composable () -> Unit) = {
    Icon(
        painter = painterResource(R.drawable.ic_baseline_delete_24),
        contentDescription = null,
        tint = colorResource(R.color.colorPrimary),
    )
}
