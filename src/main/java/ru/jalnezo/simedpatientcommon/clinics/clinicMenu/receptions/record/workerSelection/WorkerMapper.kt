/*
 * Converts a worker between the local WorkerDataModel and the WorkerReceptionRecordModel in both
 * directions, and the two directions are not mirror images. A model sent out and read back keeps
 * its id and booking flags but loses its description and doctor details.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

object WorkerMapper {
    /**
     * The fourth argument is a fixed literal, so the model's description is never sent, and the
     * doctors are reduced to their ids.
     */
    fun modelToHtpp(model: WorkerDataModel): WorkerReceptionRecordModel {
        return WorkerReceptionRecordModel(
            model.workerId, model.GetFIO(), model.photo, "notMappingError", model.specialization,
            model.qualification, model.services, model.recordPrepaidOnly, model.workWith, model.workWithAdult,
            model.workWithPediatrician, model.workWithPediatricianFrom, model.workWithPediatricianTo,
            ArrayList(model.doctors.map { it.id })
        )
    }

    fun httpToModel(model: WorkerReceptionRecordModel, medorgId: Int): WorkerDataModel {
        val workerDataModel = WorkerDataModel()
        workerDataModel.medorgId = medorgId
        workerDataModel.workerId = model.id
        // The single name field goes into surname alone, and any other name parts stay as
        // WorkerDataModel() sets them.
        workerDataModel.surname = model.name
        workerDataModel.photo = model.photo
        workerDataModel.description = model.desc
        workerDataModel.specialization = model.specialization
        workerDataModel.qualification = model.qualification
        workerDataModel.services = model.services
        workerDataModel.recordPrepaidOnly = model.onlyPrepaid
        workerDataModel.workWith = model.workWith
        workerDataModel.workWithAdult = model.workWithAdult
        workerDataModel.workWithPediatrician = model.workWithPediatrician
        workerDataModel.workWithPediatricianFrom = model.workWithPediatricianFrom
        workerDataModel.workWithPediatricianTo = model.workWithPediatricianTo
        // Only the id survives, with an empty string and false filled in. For example, [3, 7]
        // gives two DoctorModels, and an empty list gives no doctors.
        workerDataModel.doctors = model.DOCT_IDs.map { DoctorModel(it, "", false) }

        return workerDataModel
    }
}
