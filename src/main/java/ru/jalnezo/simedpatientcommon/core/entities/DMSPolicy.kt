/*
 * Policy record whose begin and end dates are nullable, unparsed strings.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class DMSPolicy(
    val id: Int,
    val insuranceOrganization: InsuranceOrganization,
    val number: String,
    val beginDate: String?,
    val endDate: String?,
)
