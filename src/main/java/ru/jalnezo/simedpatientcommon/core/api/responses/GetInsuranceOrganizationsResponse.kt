/*
 * Pairs a medorgId with a list of InsuranceOrganization values in one immutable holder.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization

data class GetInsuranceOrganizationsResponse(val medorgId:Int, val insuranceOrganizations:List<InsuranceOrganization>)
