/*
 * Holds four composable lambdas, each showing a PlaceholderText with a localized label for
 * surname, name, patronymic or birth date. Because they are object properties, each lambda is
 * created once and reused, so every caller gets the same instance on every recomposition.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

@Suppress("ObjectPropertyName", "ktlint:standard:property-naming")
object ComposableSingletonsAddNewProfileFormKt {
    /**
     * Internal visibility limits these lambdas to this module.
     */
    internal val lambda_1: @Composable () -> Unit =
        @Composable {
            PlaceholderText(stringResource(R.string.surname))
        }

    internal val lambda_2: @Composable () -> Unit =
        @Composable {
            PlaceholderText(stringResource(R.string.name))
        }

    internal val lambda_3: @Composable () -> Unit =
        @Composable {
            PlaceholderText(stringResource(R.string.patronimyc))
        }

    internal val lambda_4: @Composable () -> Unit =
        @Composable {
            PlaceholderText(stringResource(R.string.birthdate))
        }
}
