/*
 * Holds a list of DialogStep entries; equality compares the whole list.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ConfirmationRecordDialogStructure(
    val steps: List<DialogStep>,
)
