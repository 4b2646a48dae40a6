/*
 * A suspending collector passes each non-null user to the record-management view model as the
 * current user, while a null emission leaves the previously set user in place.
 */
package ru.jalnezo.simedpatientcommon.start

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel

private class RecordManagementUserSync(
    private val recordManagementModel: ReceptionRecordManagementViewModel,
) : suspend (UserDataModel?) -> Unit {
    override suspend fun invoke(user: UserDataModel?) {
        user?.let { recordManagementModel.setCurrentUser(it) }
    }
}
