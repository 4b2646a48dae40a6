/*
 * Keeps one shared composable lambda showing placeholder text that asks the user to choose a
 * specialty, reused as a single instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object ComposableSingletonsWorkersListPage {
    val specialityPlaceholder: @Composable () -> Unit = {
        PlaceholderText("Выберите специальность")
    }
}
