/*
 * Holds three composable lambdas that show placeholder hints for the add-problem dialog: the
 * category, the topic and the problem details.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

object `ComposableSingletons$AddProblemDialogKt` {
    internal var lambda_1: @Composable () -> Unit = {
        PlaceholderText("Выберите категорию обращения")
    }

    internal var lambda_2: @Composable () -> Unit = {
        PlaceholderText("Тема обращения")
    }

    /**
     * Passes singleLine = false so the longer details hint can wrap over several lines.
     */
    internal var lambda_3: @Composable () -> Unit = {
        PlaceholderText("Информация, которая поможет нам решить вашу проблему", singleLine = false)
    }
}
