/*
 * Registers the client card destination and the call that opens it. The host supplies the card
 * view composable, and the page receives it to draw the card.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Navigates by the BarcodeRoute object, so the destination needs no arguments. The caller's
 * navOptions control back stack handling.
 */
fun NavController.navigateToClientCard(navOptions: NavOptions) = navigate(route = BarcodeRoute, navOptions = navOptions)

fun NavGraphBuilder.ClientCardScreen(
    cardView: @Composable (UserDataModel?) -> Unit
) {
    composable<BarcodeRoute> {
        ExitAppBackHandler()
        ClientCardPage(cardView)
    }
}
