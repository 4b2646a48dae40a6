/*
 * Serializable object naming the nested branches graph for type-safe navigation.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import kotlinx.serialization.Serializable

@Serializable
data object BranchesRoute
