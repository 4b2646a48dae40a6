/*
 * Has the same serializable single-branch-id shape as BranchMapRoute but is a distinct type.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import kotlinx.serialization.Serializable

@Serializable
data class BranchRoute(val branchId: Int)
