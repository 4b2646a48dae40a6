/*
 * Mutable step record: a question, three button slots each with a label, action text and target
 * step, plus end and user-input flags.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class DialogStep (
    var stepNumber: Int = 0,
    var questionText: String? = null,
    var leftButtonText: String?= null,
    var middleButtonText: String?= null,
    var rightButtonText: String?= null,
    var leftButtonActionText: String?= null,
    var middleButtonActionText: String?= null,
    var rightButtonActionText: String?= null,
    var leftButtonNextStep: Int = 0,
    var middleButtonNextStep: Int = 0,
    var rightButtonNextStep: Int = 0,
    var lastStep: Boolean = false,
    var allowUserInput: Boolean = false,
    var userInputFieldPlaceholder: String? = null,
)
