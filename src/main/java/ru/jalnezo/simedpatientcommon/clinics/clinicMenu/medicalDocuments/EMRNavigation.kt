/*
 * Moves to the EMR destination and registers it in the graph, both keyed by EMRRoute, so
 * navigateToEMR only works once EMRScreen is added.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable

fun NavController.navigateToEMR(navOptions: NavOptions) {
    navigate(route = EMRRoute, navOptions = navOptions)
}

fun NavGraphBuilder.EMRScreen() {
    composable<EMRRoute> {
        // Content comes from a shared lambda, given the animated scope and back stack entry.
        ComposableSingletonsEMRNavigation.`lambda-2`(this, it)
    }
}
