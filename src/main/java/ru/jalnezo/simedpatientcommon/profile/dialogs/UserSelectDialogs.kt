/*
 * Shows the user selection dialog and the clinic waiting authentication dialog, each only while
 * its flag from SelectUserViewModel is true. The flags are collected as Compose state, so a change
 * in the view model adds or removes the dialog on recomposition. Picking a user passes it to
 * showUserAuthDialog, and both dialogs can open the add-profile screen.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationDialog
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.navigateToAddProfile

@Composable
fun UserSelectDialogs(
    navController: NavController
) {
    // The cast throws ClassCastException if the hosting context is not a ComponentActivity.
    val context = LocalContext.current as ComponentActivity
    // Using the activity as the store owner gives every caller in that activity the same view
    // model, so flags set on other screens reach these dialogs.
    val viewModel: SelectUserViewModel = viewModel(viewModelStoreOwner = context)
    val showSelectUserDialog by viewModel.showSelectUserDialog.collectAsState()
    val showAuthDialog by viewModel.showAuthDialog.collectAsState()

    if (showAuthDialog)
        ClinicWaitingAuthenticationDialog(
            DataPathDefault.clinicIdLoadFromXml(context),
            viewModel.authUser,
            { viewModel.hideUserAuthDialog() },
            { navController.navigateToAddProfile() })
    if (showSelectUserDialog)
        SelectUserDialog(
            viewModel.mainUserMode,
            viewModel.showCheckMark,
            { navController.navigateToAddProfile() },
            { viewModel.hideSelectUserDialog() },
            { viewModel.showUserAuthDialog(it) },
            viewModel.nextFragment
        )
}
