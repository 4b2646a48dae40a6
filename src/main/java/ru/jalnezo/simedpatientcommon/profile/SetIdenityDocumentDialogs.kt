/*
 * Decides whether a patient's identity document must be filled in before a contract can be signed,
 * and drives that flow through three view models shared across the activity. SignDocsViewModel
 * state flows are the control channel. A sign request or a true continueSignDocs flag runs
 * onRequestSigning. That call ends in one of three ways: a toast, the set-identity-document
 * dialog, or the sign-docs dialog. Accepting the dialog invokes the stored onSetIdentityDoc
 * callback. A change to editUserId then opens the identity document screen, or pops the back stack
 * when it is 0.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SetIdentityDocumentDialog

@Composable
fun SetIdentityDocumentDialogs(navController: NavController) {
    // The cast throws if the composition is not hosted in a ComponentActivity. Passing the
    // activity to viewModel scopes all three models to it, so they hold the same state as other
    // screens of that activity.
    val activity=LocalContext.current as ComponentActivity

    val userModel=viewModel<UserDataViewModel>(activity)
    val identityDocModel=viewModel<IdentityDocumentViewModel>(activity)

    val signDocsModel=viewModel<SignDocsViewModel>(activity)

    val showSetIdDialog = signDocsModel.showSetIdDialog.collectAsState()
    val legalPersonMode = signDocsModel.legalPersonMode.collectAsState()
    val onSetIdDocAccept = signDocsModel.onSetIdentityDoc.collectAsState()
    val continueSignDocs=signDocsModel.continueSignDocs.collectAsState()
    val editUserId = signDocsModel.editUserId.collectAsState()
    val identityDocCallback = identityDocModel.identityDocumentCallback.collectAsState()

    // Keyed on Unit, so the sign-request listener is registered once while this composable stays
    // in composition.
    LaunchedEffect(Unit) {
        signDocsModel.setOnSignRequestListener {
            onRequestSigning(signDocsModel,userModel,activity,identityDocModel)
        }
    }

    // When the identity document callback becomes null, the edit target is cleared so that a stale
    // user id cannot trigger navigation again.
    LaunchedEffect(identityDocCallback.value) {
        if (identityDocCallback.value==null) signDocsModel.setEditUserIdentityDoc(null)
    }

    // A null id does nothing. An id of 0 pops back. Any other id becomes the identity model's
    // current user before navigating, so the document screen opens for that patient.
    LaunchedEffect(editUserId.value) {
        editUserId.value?.apply {
            this.apply {
                if (this==0) {
                    navController.popBackStack()
                }
                else {
                    identityDocModel.setCurrentUser(this)
                    navController.navigateToIdentityDocument()
                }
            }
        }
    }

    LaunchedEffect(continueSignDocs.value) {
        if (continueSignDocs.value) {
            // The flag is reset first so that a later true value changes the key and reruns this
            // effect.
            signDocsModel.setContinueSignDocs(false)
            onRequestSigning(signDocsModel,userModel,activity,identityDocModel)
        }
    }



    // Dismissing and accepting both hide the dialog. Only accept runs the callback, and only if
    // one is set.
    if (showSetIdDialog.value) {
        SetIdentityDocumentDialog(
            onDismissRequest = { signDocsModel.setShowSetIdDialog(false) },
            onAccept = {
                signDocsModel.setShowSetIdDialog(false)
                onSetIdDocAccept.value?.invoke()
            },
            legalPersonMode = legalPersonMode.value
        )
    }
}

/**
 * Example: signing enabled, contract unsigned, patient aged 10, main user adult, patient document
 * Success, main user document not Success. This leads to the legal-person dialog for the main
 * user.
 */
private fun onRequestSigning(signDocsModel: SignDocsViewModel,
                             userModel: UserDataViewModel,
                             activity: ComponentActivity,
                             identityDocModel: IdentityDocumentViewModel) {
    val activeUserMode = signDocsModel.isActiveUserMode.value
    val isContractSigned : Boolean? = if (activeUserMode) userModel.activeUserIsContractSigned.value else userModel.isCurrentUserContractSigned.value
    // Throws if the selected user is not loaded yet.
    val currentUser = if (activeUserMode) userModel.activeUser.value!! else userModel.currentUser.value!!
    val currentUserIdentityDocStatus = if (activeUserMode) userModel.activeUserIdentityDocumentStatus.value else userModel.currentUserIdentityDocStatus.value
    // Если контракт не подписан
    if (isContractSigned != true && userModel.isContractSigningEnabled){
        // Если и пациент, и главный пользователь несовершеннолетние, подписать договор нельзя
        if (isContractSigned==false && userModel.isContractSigningEnabled && currentUser.age<userModel.legalAge && userModel.mainUser.value!!.age<userModel.legalAge) {
            // Reached only when the contract is explicitly false, not null. Both users must be
            // strictly under legalAge, so a user exactly at legalAge counts as an adult.
            Toast.makeText(activity,
                activity.resources.getString(R.string.sign_contract_need_legal_person),
                Toast.LENGTH_LONG)
                .show()
            return
        }
        if (currentUser.age < userModel.legalAge) {
            // Проверяем наличие паспорта для пациента, если его нет, то предлагаем его заполнить
            if (currentUserIdentityDocStatus != ActionStatus.Success) {
                // The listener is registered before setting the edit user id, which starts
                // navigation. On success, continueSignDocs re-enters onRequestSigning, which then
                // checks the main user's document.
                signDocsModel.setShowSetIdDialog(true) {
                    identityDocModel.setIdentityDocumentResultListener {
                        if (it == ActionStatus.Success) {
                            signDocsModel.setContinueSignDocs(true)
                            signDocsModel.unsetEditUserIdentityDoc()
                        }
                    }
                    signDocsModel.setEditUserIdentityDoc(currentUser.PatientId)
                }
            } else {
                // Проверяем есть ли паспорт у главного пациента если его нет, то предлагаем заполнить его для главного пациента
                if (userModel.mainUserIdentityDocStatus != ActionStatus.Success) {
                    // After the main user's document is saved, the sign-docs dialog opens
                    // directly. Unlike the other branches, this call has no in_cycle argument.
                    signDocsModel.setShowSetIdDialog(true,true) {
                        identityDocModel.setIdentityDocumentResultListener {
                            if (it == ActionStatus.Success) {
                                signDocsModel.unsetEditUserIdentityDoc()
                                signDocsModel.setShowSignDocsDialog(true)
                            }
                        }
                        userModel.mainUser.value!!.apply {
                            signDocsModel.setEditUserIdentityDoc(this.PatientId)
                        }
                    }
                } else {
                    // Если есть паспорт у главного пациента и паспорт у дочернего, то показываем диалог подписания контракта
                    signDocsModel.setShowSignDocsDialog(in_cycle = true)
                }
            }
        } else {
            // Проверяем заполнен ли паспорт, если не заполнен предлагаем его заполнить и запускаем заполнение паспорта, если заполнен, то запускаем подписание док-ов
            if (currentUserIdentityDocStatus != ActionStatus.Success) {
                // For an adult patient, a saved document leads straight to the sign-docs dialog
                // with no second check.
                signDocsModel.setShowSetIdDialog(true) {
                    identityDocModel.setIdentityDocumentResultListener {
                        if (it == ActionStatus.Success) {
                            signDocsModel.unsetEditUserIdentityDoc()
                            signDocsModel.setShowSignDocsDialog(in_cycle = true)
                        }
                    }
                    signDocsModel.setEditUserIdentityDoc(currentUser.PatientId)
                }
            } else {
                signDocsModel.setShowSignDocsDialog(in_cycle = true)
            }
        }
    } else {
        // Reached when the contract is already signed or signing is disabled.
        signDocsModel.setShowSignDocsDialog(in_cycle = true)
    }
}
