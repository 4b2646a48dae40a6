/*
 * Builds the patient profile section as one destination of the outer graph, which hosts its own
 * nested NavHost. That nested graph holds the profile overview, a family member's card, and the
 * identity document, contract viewer and DMS policy screens. Shared view models come from the
 * activity, so every nested screen and callback works on the same user, document and DMS state.
 * Two broadcast receivers feed outside events into that state: one asks to sign the contract when
 * a document file is missing, and the other reloads DMS data when a result arrives. Logout and
 * family member removal go through confirmation dialogs whose visibility flags live here and are
 * handed down to the screens.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequestType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.LogoutDialog
import ru.jalnezo.simedpatientcommon.profile.dms.DMSEdit
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

/**
 * Opens the profile destination registered by ProfileScreen, using the caller's back stack
 * options.
 */
fun NavController.navigateToProfile(navOptions: NavOptions) = navigate(ProfileRoute, navOptions)

/**
 * onLogout runs after the logout dialog is confirmed and also when the account is deleted;
 * navigateToAddProfile is passed straight to the overview page.
 */
fun NavGraphBuilder.ProfileScreen(onLogout: () -> Unit, navigateToAddProfile: () -> Unit) {
    composable<ProfileRoute> {
        val context = LocalContext.current
        // The cast needs the composition's context to be a ComponentActivity and throws
        // ClassCastException otherwise; the activity then owns every view model below.
        val activity = context as ComponentActivity

        // Activity-scoped view models outlive this destination and are the same instances other
        // screens get from the same activity.
        val profileNavModel = viewModel<ProfileNavigationModel>(activity)
        // A separate controller for the nested graph, so the popBackStack and navigate calls below
        // move only among the profile screens, never in the outer graph.
        val navController = rememberNavController()
        val startDestination by profileNavModel.startDestination.collectAsState()
        val userDataViewModel: UserDataViewModel = viewModel(activity)
        val documentViewModel: DocumentViewModel = viewModel<DocumentViewModel>(activity)
        val identityDocumentViewModel =
            viewModel<IdentityDocumentViewModel>(activity)
        val dmsViewModel: DMSViewModel = viewModel(activity)

        val currentUser by userDataViewModel.currentUser.collectAsState()

        // Held here rather than inside the pages so the dialogs sit over whichever nested screen
        // is showing; the pages only set the flag to true.
        val showLogoutDialog = remember { mutableStateOf(false) }
        val showDeleteFamilyMemberDialog = remember { mutableStateOf(false) }
        // Requests contract signing when the contract document file is missing
        val contractMissingReceiver = remember {
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    userDataViewModel.signContractForCurrentUser(
                        "0000",
                        SignPersonDogovorRequestType.request,
                    )
                }
            }
        }
        // Reloads DMS data on a result broadcast; with no loaded user it passes patient id 0.
        val dmsResultReceiver = remember {
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    dmsViewModel.update(currentUser?.PatientId ?: 0)
                }
            }
        }

        ExitAppBackHandler()

        // Navigates each time startDestination changes, once the NavHost below appears (a user
        // loaded again later opens nothing). An empty value means there is no extra screen to open.
        val navigatedTo = remember { mutableStateOf<String?>(null) }
        // Keyed on whether a user exists, so the effect runs again when the user first loads. For
        // example, a startDestination of "profile_info" that arrives before the user does nothing;
        // once the user loads, it navigates once and records the route, and later recompositions
        // with the same value skip it.
        LaunchedEffect(startDestination, currentUser == null) {
            if (startDestination.isNotEmpty() && currentUser != null && navigatedTo.value != startDestination) {
                navigatedTo.value = startDestination
                navController.navigate(startDestination)
            }
        }

        // Reloads DMS data whenever the current user changes, including when a family member is
        // picked through setCurrentUser; a null user is skipped.
        LaunchedEffect(currentUser) {
            currentUser?.let { dmsViewModel.update(it.PatientId) }
        }

        // Registered for as long as this destination is composed and removed on dispose; it is not
        // exported, so other apps cannot deliver this action to it.
        DisposableEffect(Unit) {
            ContextCompat.registerReceiver(
                context,
                contractMissingReceiver,
                IntentFilter("ru.jalnezo.simedpatientcommon.models.documents.DOCUMENT_FILE_MISSING"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            onDispose { context.unregisterReceiver(contractMissingReceiver) }
        }
        // Refreshes DMS data on every resume and registers the result receiver only while resumed;
        // the pause handler below removes it, so each registration is paired with one
        // unregistration.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            dmsViewModel.update(currentUser?.PatientId ?: 0)
            ContextCompat.registerReceiver(
                context,
                dmsResultReceiver,
                IntentFilter("ru.jalnezo.simedpatientcommon.SEND_DMS_DATA_RESULT"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
            context.unregisterReceiver(dmsResultReceiver)
        }
        // The lambda that calls onLogout hides the dialog first; the trailing lambda only hides
        // it.
        if (showLogoutDialog.value) {
            LogoutDialog(
                {
                    showLogoutDialog.value = false
                    onLogout()
                },
            ) { showLogoutDialog.value = false }
        }
        if (showDeleteFamilyMemberDialog.value) {
            // On accept the back stack returns to "profile", keeping that entry, before the member
            // is removed, so the removed member's card is no longer shown.
            ConfirmationDialog(
                title = "Исключение из профиля",
                message = "Вы действительно хотите исключить пациента из вашего профиля?",
                onAccept = {
                    navController.popBackStack("profile", false)
                    userDataViewModel.removeCurrentFamilyMember()
                    showDeleteFamilyMemberDialog.value = false
                },
            ) {
                showDeleteFamilyMemberDialog.value = false
            }
        }
        // The NavHost is built only once a user is loaded. Until then a loading indicator is
        // shown, and the startDestination navigation above waits for the graph.
        if (currentUser == null) {
            FullScreenLoadingIndicator()
        } else {
            // The graph always starts at "profile"; any other start screen from the model is
            // pushed on top by the effect above, so back returns to the overview.
            NavHost(
                navController,
                startDestination = "profile",
                modifier = Modifier.background(Color.White)
            ) {
                composable("profile") {
                    ProfileScreenContent(
                        navigateToAddProfile,
                        onLogout,
                        userDataViewModel,
                        navController,
                        identityDocumentViewModel,
                        showLogoutDialog,
                        activity
                    )
                }
                // currentUser is the value read in this composition, so the card follows the user
                // chosen on the overview through setCurrentUser.
                composable("profile_info") {
                    ProfileInfoContent(
                        documentViewModel,
                        navController,
                        currentUser,
                        showDeleteFamilyMemberDialog,
                        identityDocumentViewModel,
                        dmsViewModel
                    )
                }
                composable("identity_document", content = ComposableSingletonsProfileNavigationKt.identityDocumentDestination)
                composable("contract_view", content = ComposableSingletonsProfileNavigationKt.contractViewDestination)
                // DMSEdit gets only a back callback; navigateToEditDMS sets the policy on
                // dmsViewModel before navigating here.
                composable("dms_view") {
                    DMSEdit { navController.popBackStack() }
                }
            }
        }
    }
}

/**
 * The profile overview: the logout button asks first (the dialog above), a deleted account leaves
 * the app as logout does, and the identity document banner edits the main user's document.
 */
@Composable
private fun ProfileScreenContent(
    navigateToAddProfile: () -> Unit,
    onLogout: () -> Unit,
    userDataViewModel: UserDataViewModel,
    navController: NavController,
    identityDocumentViewModel: IdentityDocumentViewModel,
    showLogoutDialog: MutableState<Boolean>,
    activity: ComponentActivity
) = ProfilePage(
    navigateToProfileInfo = { patientId ->
        userDataViewModel.setCurrentUser(patientId)
        navController.navigate("profile_info")
    },
    navigateToAddProfile = navigateToAddProfile,
    navigateToEditIdentityDoc = {
        userDataViewModel.mainUser.value?.let { identityDocumentViewModel.setCurrentUser(it.PatientId) }
        navController.navigate("identity_document")
    },
    onLogout = { showLogoutDialog.value = true },
    onProfileDeleted = onLogout,
    onShowPrivacyPolicy = { url ->
        try {
            // Any app that handles a view intent for the link may open it; the catch covers the
            // case where none does and startActivity throws ActivityNotFoundException, as well as
            // any other exception.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // No app to open the link: the tap does nothing
        }
    }
)

/**
 * A family member's card: documents open in the contract viewer, the identity document and DMS
 * policy in their own screens of this graph.
 */
@Composable
private fun ProfileInfoContent(
    documentViewModel: DocumentViewModel,
    navController: NavController,
    currentUser: UserDataModel?,
    showDeleteFamilyMemberDialog: MutableState<Boolean>,
    identityDocumentViewModel: IdentityDocumentViewModel,
    dmsViewModel: DMSViewModel
) = ProfileInfoPage(
    onShowDocument = { doc ->
        currentUser?.let { documentViewModel.openDocument(doc, it.PatientId) }
        navController.navigate("contract_view")
    },
    onShowDeleteProfileDialog = { showDeleteFamilyMemberDialog.value = true },
    navigateBack = { navController.popBackStack() },
    navigateToEditIdentityDoc = { patientId ->
        identityDocumentViewModel.setCurrentUser(patientId)
        navController.navigate("identity_document")
    },
    navigateToEditDMS = { policy ->
        dmsViewModel.setCurrentPolicy(policy)
        navController.navigate("dms_view")
    }
)
