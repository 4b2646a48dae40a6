/*
 * Holds a list of DoctorModel values under the field named doctors.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

data class GetSpecialitiesResponse(val doctors:List<DoctorModel>)
