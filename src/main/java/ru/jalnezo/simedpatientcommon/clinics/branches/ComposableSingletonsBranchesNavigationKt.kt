/*
 * Navigation destination content for the branch map, which decodes the typed BranchRoute from the
 * back-stack entry and opens YandexMapPage for its branchId.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute

internal val branchMapDestinationContent: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, backStackEntry ->
    val args = backStackEntry.toRoute<BranchRoute>()
    YandexMapPage(args.branchId)
}
