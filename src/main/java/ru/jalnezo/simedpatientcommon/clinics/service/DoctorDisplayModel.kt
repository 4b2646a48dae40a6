/*
 * Holds a DoctorModel with styled name text and styled service lines; the services list is empty
 * unless given.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.ui.text.AnnotatedString
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

data class DoctorDisplayModel(
    val doctor: DoctorModel,
    val name: AnnotatedString,
    val services: List<AnnotatedString> = emptyList(),
)
