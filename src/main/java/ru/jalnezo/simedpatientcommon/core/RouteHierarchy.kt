/*
 * Walks from a destination up through its parent graphs and reports whether any of them was
 * declared with the given typed route class.
 */
package ru.jalnezo.simedpatientcommon.core

import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy

import kotlin.reflect.KClass

/**
 * False for a null destination or when no destination up the parent chain has the route.
 */
fun NavDestination?.isRouteInHierarchy(route: KClass<*>) =
    this?.hierarchy?.any {
        it.hasRoute(route)
    } ?: false
