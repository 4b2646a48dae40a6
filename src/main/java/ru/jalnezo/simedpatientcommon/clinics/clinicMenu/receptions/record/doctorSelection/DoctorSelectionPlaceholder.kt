/*
 * Composable that shows one fixed prompt through the shared placeholder text component.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

@Composable
fun DoctorSelectionPlaceholder() {
    PlaceholderText(text = "Выберите специальность")
}
