/*
 * Shows the profile screen for the current patient. User, identity document and contract state are
 * read from three view models scoped to the hosting activity and passed into ProfileInfo. Dialogs
 * for picking a signed contract and for signing documents are drawn over the page while their
 * flags are set. If no current user exists, the page draws nothing and navigates back. Callbacks
 * from ProfileInfo either call view model methods or forward to the navigation lambdas supplied by
 * the caller.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectDocumentDialog
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserContractDialog
import ru.jalnezo.simedpatientcommon.ui.Page

@Composable
fun ProfileInfoPage(
    onShowDocument: (ReceptionDocumentEntity) -> Unit,
    onShowDeleteProfileDialog: () -> Unit,
    navigateBack: () -> Unit,
    navigateToEditIdentityDoc: (Int) -> Unit,
    navigateToEditDMS: (InsurancePolicy?) -> Unit
) {
    // The cast throws if the page is hosted in a context that is not a ComponentActivity.
    val context = LocalContext.current as ComponentActivity
    // Passing the activity as the store owner gives this page the same view model instances as any
    // other code that requests these types from the same activity, so state is shared between
    // them.
    val viewModel = viewModel<UserDataViewModel>(viewModelStoreOwner = context);
    val docModel = viewModel<IdentityDocumentViewModel>(viewModelStoreOwner = context);
    val signContractModel = viewModel<SignDocsViewModel>(viewModelStoreOwner = context);
    val keyboardController = LocalSoftwareKeyboardController.current

    val user by viewModel.currentUser.collectAsState();
    val mainUser by viewModel.mainUser.collectAsState();
    val isCurrentUserContractSigned by viewModel.isCurrentUserContractSigned.collectAsState()
    val identityDocument by viewModel.currentUserIdentityDoc.collectAsState()
    val identityDocumentStatus by viewModel.currentUserIdentityDocStatus.collectAsState()
    val identityDocumentError by viewModel.currentUserIdentityDocError.collectAsState()
    val contractStatus by viewModel.currentUserContractStatus.collectAsState()
    val currentUserContracts by viewModel.currentUserContracts.collectAsState();
    val showSignDocsDialog by signContractModel.showSignDocsDialog.collectAsState();

    var showContract by remember { mutableStateOf(false) }
    // The setting is read once and remembered, so a change to it made while the page is shown is
    // not picked up until the page re-enters composition.
    val useDMS = remember { SettingsManager.getBooleanOption(context, SettingType.UseDMSPolicies) }

    // Keyed on Unit, so this runs only once each time the page enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        signContractModel.setActiveUserMode(false)
    }

    // Hide the keyboard shortly after the sign dialog is closed
    LaunchedEffect(key1 = showSignDocsDialog) {
        // The effect restarts on every change of the flag. It acts only when the flag is false,
        // which includes the first composition if the dialog starts out hidden.
        if (!showSignDocsDialog){
            delay(100)
            keyboardController?.hide()
        }
    }


    if (showContract){
        // With exactly one contract, that contract is opened directly and the flag is cleared so
        // it is not opened again on the next recomposition. A null list or a list of any other
        // size goes to the selection dialog instead.
        if (currentUserContracts != null && currentUserContracts!!.size == 1){
            onShowDocument(currentUserContracts!![0])
            showContract = false
        } else {
            SelectDocumentDialog(
                docs = currentUserContracts,
                onDismiss = { showContract = false },
                onSelect = onShowDocument
            )
        }
    }

    if (showSignDocsDialog) {
        UserContractDialog(
            onCancel = {signContractModel.setShowSignDocsDialog(false)}
        )
    }

    if (user == null){
        // The Unit key makes navigateBack run once while the user stays null, not on every
        // recomposition. The early return keeps Page and ProfileInfo from being composed without a
        // user.
        LaunchedEffect(Unit) {
            navigateBack();
        }
        return;
    }

    Page(
        content = {
            ProfileInfo(
                user = user!!,
                mainUser = mainUser!!,
                identityDoc = identityDocument,
                identityDocStatus = identityDocumentStatus,
                showContract = viewModel.isContractSigningEnabled,
                canSign = isCurrentUserContractSigned ?: false,
                contractStatus = contractStatus,
                showDms = useDMS,
                onPolicyChanged = navigateToEditDMS,
                onEditIdentityDoc = {
                    docModel.identityDocumentResultListener = { result ->
                        if (result == ActionStatus.Success) {
                            // The listener is set before navigating, so a Success result delivered
                            // through docModel returns from this page. Any other status leaves
                            // navigation unchanged.
                            navigateBack()
                        }
                    }
                    navigateToEditIdentityDoc(user!!.PatientId)
                },
                onDoSignDocument = { signContractModel.onSignRequest() },
                onShowSignedContract = {
                    viewModel.showSignedContractForCurrentUser()
                    if (contractStatus == ActionStatus.Success){
                        // The picker opens only when the contract status collected at the latest
                        // recomposition is Success.
                        showContract = true
                    }
                },
                onUserDeleteRequest = onShowDeleteProfileDialog,
                onUserRoleChanged = {role ->
                    viewModel.setCurrentUserRole(role)
                },
                minSignableAge = viewModel.legalAge
            )
        }
    )
}
