/*
 * Keeps a single composable lambda that can be reused as AnimatedVisibility content.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator

/**
 * Holding the lambda in a singleton object lets every use share one instance rather than building
 * a new one.
 */
internal object ComposableSingletonsClinicWaitingAuthInfo {
    // Содержимое AnimatedVisibility: индикатор загрузки размером 40dp.
    internal val lambda_1: @Composable AnimatedVisibilityScope.() -> Unit = {
        LoadingIndicator(Modifier.size(40.dp))
    }
}
