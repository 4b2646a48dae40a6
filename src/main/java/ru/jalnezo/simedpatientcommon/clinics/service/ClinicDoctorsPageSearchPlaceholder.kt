/*
 * Shows PlaceholderText with the fixed label "Поиск"; callers cannot change it.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

@Composable
internal fun ClinicDoctorsPageSearchPlaceholder() {
    PlaceholderText(text = "Поиск")
}
