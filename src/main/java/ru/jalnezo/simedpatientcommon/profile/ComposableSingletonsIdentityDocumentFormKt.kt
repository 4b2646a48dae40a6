/*
 * Holds fixed composable lambdas that each draw one PlaceholderText hint for identity-document
 * input fields. Each is a val on an object, so every reader gets the same lambda instance across
 * recompositions.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

object ComposableSingletonsIdentityDocumentFormKt {
    internal val lambda_1: @Composable () -> Unit = {
        PlaceholderText(
            "серия документа"
        )
    }
    internal val lambda_2: @Composable () -> Unit = {
        PlaceholderText(
            "номер документа"
        )
    }
    /**
     * Sample serial value with a space after the second digit; lambda_4 holds the matching
     * six-digit sample number.
     */
    internal val serialPlaceholder: @Composable () -> Unit = {
        PlaceholderText(
            "12 34"
        )
    }
    internal val lambda_4: @Composable () -> Unit = {
        PlaceholderText(
            "123456"
        )
    }
    /**
     * Shows the expected day, month, year order with dots between the parts.
     */
    internal val datePlaceholder: @Composable () -> Unit = {
        PlaceholderText(
            "дд.мм.гггг"
        )
    }
    internal val issuerCodePlaceholder: @Composable () -> Unit = {
        PlaceholderText(
            "123-456"
        )
    }
    /**
     * Sample shows hyphen grouping and a space before the last two digits.
     */
    internal val snilsPlaceholder: @Composable () -> Unit = {
        PlaceholderText(
            "123-456-789 01"
        )
    }
}
