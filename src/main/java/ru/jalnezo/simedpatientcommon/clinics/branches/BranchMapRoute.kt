/*
 * Holds one integer branch id in a class that kotlinx.serialization can encode and decode.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import kotlinx.serialization.Serializable

@Serializable
data class BranchMapRoute(val branchId: Int)
