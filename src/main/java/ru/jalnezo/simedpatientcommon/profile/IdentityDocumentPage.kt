/*
 * Shows the current user's identity document and IIAN in an editable form and registers that
 * screen as a navigation destination. The page collects several state flows from an
 * activity-scoped IdentityDocumentViewModel and derives everything else from the save status. Sent
 * disables the form and shows a loading banner with a dimming overlay. Error or InternalError
 * shows an error text. Success makes the form read-only until the edit button is pressed. A save
 * goes through the form's onSave, which hands the data to IdentityDocumentViewModel and then asks
 * UserDataViewModel to reload and refresh its banner.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.LoadingBanner
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH1

/**
 * Passing no options uses the navigation defaults for the typed IdentityDocumentRoute.
 */
fun NavController.navigateToIdentityDocument(navOptions: NavOptions? = null) = navigate(IdentityDocumentRoute, navOptions)

/**
 * All enter, exit, pop and size transitions are set to null, so this destination switches without
 * animation.
 */
fun NavGraphBuilder.IdentityDocumentScreen() = composable<IdentityDocumentRoute>(
    enterTransition = null, exitTransition = null,
    popEnterTransition = null, popExitTransition = null,
    sizeTransform = null
){
    IdentityDocumentPage()
}

@Composable
fun IdentityDocumentPage() {
    // View models are scoped to the hosting activity
    val activity = LocalContext.current as ComponentActivity
    // Because the owner is the activity, any other screen that asks for these view models with the
    // same activity gets the same instances and sees the same save status.
    val identityDocViewModel = viewModel<IdentityDocumentViewModel>(activity)
    val userDataViewModel = viewModel<UserDataViewModel>(activity)

    val user = identityDocViewModel.currentUser.collectAsState()
    val userIdentityDoc = identityDocViewModel.currentUserIdentityDoc.collectAsState()
    val userIIAN = identityDocViewModel.currentUserIIAN.collectAsState()

    val identityDocSaveStatus = identityDocViewModel.currentUserIdentityDocStatus.collectAsState()
    val identityDocSaveError = identityDocViewModel.currentUserIdentityDocError.collectAsState()
    // This value is read from the status only once, on first composition, because remember has no
    // key. Later changes to the status reach it only through the LaunchedEffect below, and only
    // the edit button sets it back to false.
    val readOnly = remember { mutableStateOf(identityDocSaveStatus.value == ActionStatus.Success) }

    val isDocProcessing = identityDocSaveStatus.value == ActionStatus.Sent
    // Both error statuses lead to the same error block; they differ only in the prefix chosen
    // further down.
    val isDocError = identityDocSaveStatus.value == ActionStatus.Error || identityDocSaveStatus.value == ActionStatus.InternalError

    // A null height leaves the Header to use its own sizing until the name text overflows.
    val headerHeight = remember { mutableStateOf<Dp?>(null) }
    val headerVerticalAlignment = remember { mutableStateOf(Alignment.CenterVertically) }

    // When the page leaves composition, the view model's identityDocumentResultListener is
    // cleared. The view model is tied to the activity and outlives this page.
    DisposableEffect(Unit) {
        onDispose {
            identityDocViewModel.identityDocumentResultListener = null
        }
    }

    // This is keyed on the status, so it runs on each status change. It only ever switches to
    // read-only and never back.
    LaunchedEffect(identityDocSaveStatus.value) {
        if (identityDocSaveStatus.value == ActionStatus.Success) {
            readOnly.value = true
        }
    }

    // Nothing is drawn until a user is loaded. The effects above are already registered, and the
    // later user.value!! calls depend on this check.
    if (user.value == null) return

    Page {
        Header(headerHeight.value,headerVerticalAlignment.value) {
            TextH1(text = user.value!!.FIO(),
                modifier = Modifier.weight(0.9f),
                onTextLayout = { res ->
                    if (res.didOverflowHeight) {
                        // The first overflow uses the measured pixel height as dp, and any later
                        // overflow uses half of it. For example, a measured 120 gives 120.dp the
                        // first time and 60.dp after that.
                        headerHeight.value =
                            if (headerHeight.value == null) {
                                res.size.height.dp
                            } else {
                                (res.size.height / 2).dp
                            }
                        // Once the name wraps, the text and the edit icon are aligned to the top
                        // instead of being centred.
                        headerVerticalAlignment.value = Alignment.Top
                    }
                }
            )
            // The edit button appears only in read-only mode. Tapping it enables the form again
            // until the next Success.
            if (readOnly.value) {
                IconButton(
                    onClick = { readOnly.value = false },
                    modifier = Modifier
                        .padding(top = 7.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Edit,
                        contentDescription = stringResource(R.string.edit)
                    )
                }
            }
        }

        // The status block is composed only while processing or failed. Otherwise a
        // default-padding spacer keeps the form's spacing.
        if (isDocProcessing || isDocError) {
            Column(
                modifier = Modifier
                    .padding(vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                AnimatedVisibility(
                    visible = isDocProcessing,
                ) {
                    LoadingBanner(
                        label = stringResource(R.string.identity_document_processing)
                    )
                }
                AnimatedVisibility(
                    visible = isDocError
                ) {
                    // Error puts a generic document-error line above the detail, while
                    // InternalError shows the detail alone.
                    val additionalMessage = if (identityDocSaveStatus.value == ActionStatus.Error) {
                        stringResource(R.string.identity_document_error) + "\n"
                        } else {
                            ""
                        }
                        // If the view model has no error text, the generic unknown-error string is
                        // shown instead.
                        val errorMessage = identityDocSaveError.value ?: stringResource(R.string.unknown_error)
                        PrimaryTextError(
                            text = additionalMessage + errorMessage,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )
                    }
                Divider()
            }
        } else {
            Spacer(modifier = Modifier.height(dimensionResource(R.dimen.default_padding)))
        }

        Box(
            contentAlignment = Alignment.TopStart
        ) {
            // The form type is chosen by age: an age equal to or above legalAge gets PassportRF.
            // For example, with legalAge 14, age 14 gives a passport and age 13 a birth
            // certificate. The form stays disabled while a save is in progress or the page is
            // read-only. On save, setIdentityDocument is called first, then the user data reload
            // and the banner update.
            IdentityDocumentForm(
                type = if (user.value!!.age >= identityDocViewModel.legalAge)
                    IdentityDocumentType.PassportRF
                else
                    IdentityDocumentType.BirthCertificate,
                document = userIdentityDoc.value,
                snils = userIIAN.value,
                enabled = (!isDocProcessing && !readOnly.value),
                onSave = { identityDoc, iian ->
                    identityDocViewModel.setIdentityDocument(
                        identityDoc,
                        iian
                    )
                    userDataViewModel.reloadUserData()
                    userDataViewModel.updateIdentityDocBanner()
                }
            )
            // Inside the Box this column is drawn over the form, covering it with half-transparent
            // white while the save is in progress.
            if (isDocProcessing) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .background(Color.White.copy(alpha = 0.5f)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The bottom padding lifts the spinner above the vertical centre of the
                    // covered form.
                    LoadingIndicator(
                        modifier = Modifier
                            .width(40.dp)
                            .padding(bottom = 64.dp)
                            .align(Alignment.CenterHorizontally)
                    )
                }
            }
        }
    }
}
