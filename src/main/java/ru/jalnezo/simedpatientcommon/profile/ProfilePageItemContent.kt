/*
 * Renders one lazy-list row for a family member: the main user is skipped, and every other member
 * gets a clickable item followed by a divider.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel

@Composable
private fun LazyItemScope.ProfilePageItemContent(
    items: List<UserDataModel>,
    mainUser: State<UserDataModel?>,
    navigateToProfileInfo: (patientId: Int) -> Unit,
    selectUserModel: SelectUserViewModel,
    index: Int
) {
    // The index must lie within items, and mainUser must already hold a value, because the
    // non-null assertion below throws otherwise.
    val item = items[index]
    // The main user gets no family member row
    if (item.PatientId == mainUser.value!!.PatientId) return
    // Authorized members open their profile info, while others make selectUserModel show the
    // authorization dialog for that patient id.
    FamilyMemberItem(model = item, onClick = {
        if (item.IsAuthorized) navigateToProfileInfo(item.PatientId)
        else selectUserModel.showUserAuthDialog(item.PatientId)
    })
    HorizontalDivider()
}
