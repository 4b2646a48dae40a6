/*
 * Holds two pieces of dialog state, whether the user-selection dialog is open and which user id
 * awaits clinic authentication, and gives the content slot lambdas that set them. The selection
 * dialog can hand off to the authentication dialog by setting that id, and an id supplied by the
 * parent is copied into local state.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationDialog
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

@Composable
fun SelectUserContext(
    isSelectable: Boolean = false,
    isCompact: Boolean = false,
    navigateToAddProfile: () -> Unit,
    fragment: NextFragment? = null,
    showClinicAuthDialogForUser: Int? = null,
    resetClinicAuthDialog: (() -> Unit)? = null,
    content: @Composable (showSelectUserDialog: () -> Unit, showClinicAuth: (Int) -> Unit) -> Unit
) {
    var showSelectUserDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current

    var showAuthUserDialog by remember { mutableStateOf<Int?>(null) }
    // Shown whenever an id is set; its dismiss callback clears the id, which removes it.
    showAuthUserDialog?.let { userId -> // show dialog to wait for clinic authentication
        ClinicWaitingAuthenticationDialog(DataPathDefault.clinicIdLoadFromXml(context), userId, {
            showAuthUserDialog = null
        }, navigateToAddProfile)
    }

    if (showSelectUserDialog) {
        SelectUserDialog(
            isSelectable,
            isCompact,
            navigateToAddProfile,
            onDismiss = { showSelectUserDialog = false },
            onShowClinicConfirmationDialog = { showAuthUserDialog = it },
            nextFragment = fragment
        )
    }

    // Runs again only when the parameter changes: passing 5 shows the dialog for user 5, then the
    // reset callback lets the parent clear it to null, so passing 5 again later retriggers.
    LaunchedEffect(showClinicAuthDialogForUser) {
        if (showClinicAuthDialogForUser != null) {
            showAuthUserDialog = showClinicAuthDialogForUser
            resetClinicAuthDialog?.invoke()
        }
    }

    content.invoke({ showSelectUserDialog = true }, { showAuthUserDialog = it })
}
