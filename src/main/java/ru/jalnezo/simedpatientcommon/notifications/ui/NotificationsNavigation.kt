/*
 * Builds the notifications section of the app's navigation graph as a nested graph with two
 * destinations. The list destination holds its own inner NavHost with a list page, a detail page
 * for one notification and an add-profile page. The messages destination shows a dialog page. The
 * NavController extension functions push either the list route, optionally with the id of a
 * notification to open, or the messages route. The list destination shares activity-scoped view
 * models with the detail page and refreshes notifications on every resume. It keeps the
 * notification picked for recording so that the select-user dialog's continuation can start the
 * record, and leaves the section only through the callbacks its caller passes in.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navigation
import androidx.navigation.toRoute
import kotlinx.coroutines.delay

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordSourceType
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.PromotionRecordType
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectUserContext
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Always marks the list as top-level.
 */
fun NavController.navigateToNotifications(navOptions: NavOptions) =
    this.navigate(NotificationsListRoute(true), navOptions)

/**
 * isTopLevel travels in the route and is later handed to ExitAppBackHandler on the list page.
 */
fun NavController.navigateToNotifications(isTopLevel: Boolean, navOptions: NavOptions? = null) =
    this.navigate(NotificationsListRoute(isTopLevel), navOptions)

/**
 * The list opens as top-level, and its list destination then pushes "info/{id}" itself. An id of 0
 * or below opens no detail page, because that destination checks for a positive id.
 */
fun NavController.navigateToNotification(notificationId: Int, navOptions: NavOptions? = null) =
    this.navigate(NotificationsListRoute(true, notificationId), navOptions)

/**
 * The messages route carries no arguments.
 */
fun NavController.navigateToNotificationMessages(navOptions: NavOptions? = null) =
    this.navigate(NotificationsMessagesRoute, navOptions)

/**
 * The start destination uses NotificationsListRoute's default arguments. Leaving the section to
 * records, medical card, profile, messages or reception happens only through these callbacks.
 */
fun NavGraphBuilder.NotificationsScreen(
    navigateToRecord: () -> Unit,
    navigateToReceptionRecords: () -> Unit,
    navigateToEMR: () -> Unit,
    navigateToProfile: () -> Unit,
    navigateToNotificationMessages: () -> Unit,
    navigateToReception: (NotificationApp) -> Unit
) =
    navigation<NotificationsRoute>(startDestination = NotificationsListRoute()) {
        // Hosts every page of the section except the messages page.
        composable<NotificationsListRoute> { backStackEntry ->
            val navigationData = remember(backStackEntry) {
                // Keyed on the back stack entry, so the route is decoded once per entry and not on
                // every recomposition.
                backStackEntry.toRoute<NotificationsListRoute>()
            }

            // The `as` cast throws ClassCastException if this is composed outside a
            // ComponentActivity.
            val activity = LocalContext.current as ComponentActivity

            // This controller is separate from the outer one. "list", "info/{id}" and
            // "add_profile" live on it, so its popBackStack calls stay inside this section.
            val navController = rememberNavController()
            // Passing the activity as owner makes viewModel return the same instance to every
            // caller that scopes to this activity. The other screens see the same state that this
            // page writes.
            val userModel = viewModel<UserDataViewModel>(activity)

            val notificationsModel = viewModel<NotificationsViewModel>(activity)

            val recordModel = viewModel<ReceptionRecordViewModel>(activity)
            val receptionRecordsModel = viewModel<ReceptionRecordsViewModel>(activity)
            val emrModel = viewModel<EMRViewModel>(activity)
            val profileModel = viewModel<ProfileNavigationModel>(activity)
            val notificationDialogModel = viewModel<NotificationDialogViewModel>(activity)

            val activeUser by userModel.activeUser.collectAsState()

            // Kept with plain remember rather than rememberSaveable, so it is lost when the
            // activity is recreated. It is set only by the detail page's onRecord callback.
            var selectedNotification by remember {
                mutableStateOf<NotificationApp?>(null)
            }

            ExitAppBackHandler(navigationData.isTopLevel)

            // Reloads notifications each time the screen resumes, for example when the user
            // returns from the record flow.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                notificationsModel.updateAllNotifications()
            }

            // Opens the requested notification once the inner navigation host is ready
            var notificationOpened by rememberSaveable { mutableStateOf(false) }
            // notificationOpened survives recreation, so coming back to this entry does not push
            // the detail page again. With openNotification = 42, the first run waits 250 ms,
            // pushes "info/42" and sets the flag. Later runs skip.
            LaunchedEffect(navigationData.openNotification) {
                if (navigationData.openNotification > 0 && !notificationOpened) {
                    delay(250)
                    navController.navigate("info/${navigationData.openNotification}")
                    notificationOpened = true
                }
            }

            // SelectUserContext passes the callbacks for the select-user and user-auth dialogs
            // into the content lambda below.
            SelectUserContext(
                navigateToAddProfile = {
                    navController.navigate("add_profile")
                },
                // Started once a patient has been picked in the select-user dialog
                fragment = NextFragment {
                    // When the dialog was opened without onRecord having set a notification, the
                    // continuation does nothing.
                    if (selectedNotification != null) {
                        val user = activeUser!!
                        // The view model gets the active user and message id before the record
                        // flow begins.
                        notificationsModel.onStartRecord(user, selectedNotification!!.remoteMessageId)
                        val recordType =
                            PromotionRecordType.fromInt(selectedNotification!!.recordObjectType)!!

                        // Runs the record for the notification's object with Notification as the
                        // source. The trailing lambda navigates out once the record flow reports
                        // back.
                        recordModel.startRecord(
                            activity,
                            recordType,
                            selectedNotification!!.recordObjectID,
                            RecordSourceType.Notification,
                            selectedNotification!!.remoteMessageId
                        ) {
                            // runOnUiThread runs the navigation on the main thread, whatever
                            // thread the callback arrives on.
                            activity.runOnUiThread {
                                navigateToRecord()
                            }
                        }
                    }
                }
            ) { onShowSelectUserDialog, onShowUserAuthDialog ->
                NavHost(
                    navController,
                    startDestination = "list",
                    modifier = Modifier
                        .background(Color.White)
                ) {
                    // Going forward, the new page slides in from half its width on the right while
                    // this one slides out to the left. Going back, the directions are reversed.
                    composable(
                        "list",
                        enterTransition = {
                            slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn()
                        },
                        exitTransition = {
                            slideOutHorizontally() + fadeOut()
                        },
                        popEnterTransition = {
                            slideInHorizontally() + fadeIn()
                        },
                        popExitTransition = {
                            slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut()
                        }
                    ) {
                        // A reception-record reminder does not get a detail page. It is marked
                        // read, handed to the dialog model and shown on the messages route. Every
                        // other type opens "info/{id}".
                        NotificationsListPage { notification ->
                            if (ApplicationNotificationType.getValue(notification.objectType) == ApplicationNotificationType.ReceptionRecordReminder)
                            {
                                notificationsModel.readNotification(notification.notificationId)

                                // This is set before navigating, because the messages destination
                                // takes no arguments and depends on this activity-scoped model
                                // being filled.
                                notificationDialogModel.setData(notification)
                                navigateToNotificationMessages()
                            } else {
                                navController.navigate("info/${notification.notificationId}")
                            }
                        }
                    }
                    // The id is declared as an Int argument. If the arguments bundle is missing,
                    // the page receives 0.
                    composable(
                        "info/{id}",
                        arguments = listOf(navArgument("id") { type = NavType.IntType }),
                        enterTransition = {
                            slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn()
                        },
                        exitTransition = {
                            slideOutHorizontally() + fadeOut()
                        },
                        popEnterTransition = {
                            slideInHorizontally() + fadeIn()
                        },
                        popExitTransition = {
                            slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut()
                        }
                    ) { entry ->
                        NotificationInfoScreen(
                            entry.arguments?.getInt("id") ?: 0,
                            onShowSelectUserDialog,
                            navigateToReception,
                            navController,
                            notificationsModel,
                            { selectedNotification = it },
                            userModel,
                            receptionRecordsModel,
                            navigateToReceptionRecords,
                            emrModel,
                            navigateToEMR,
                            profileModel,
                            navigateToProfile,)
                    }
                    // Reached from the select-user dialog when the user chooses to add a new
                    // profile.
                    composable("add_profile") {
                        AddProfile({ user ->
                            val result = userModel.addFamilyMember(user)

                            // The result of adding the family member goes to the auth dialog.
                            // Popping then returns to the page that opened this form.
                            onShowUserAuthDialog(result)
                            navController.popBackStack()
                        })
                    }
                }
            }
        }
        // Takes no route arguments. The list page fills NotificationDialogViewModel just before
        // navigating here.
        composable<NotificationsMessagesRoute> {
            NotificationDialogPage()
        }
    }

/**
 * The detail page of one notification (the "info/{id}" destination): its buttons delete it, start a
 * record after the patient is picked, or open the reception records, the medical card or the
 * profile of the notification's patient.
 */
@Composable
private fun NotificationInfoScreen(
    id: Int,
    onShowSelectUserDialog: () -> Unit,
    navigateToReception: (NotificationApp) -> Unit,
    navController: NavController,
    notificationsModel: NotificationsViewModel,
    setSelectedNotification: (NotificationApp) -> Unit,
    userModel: UserDataViewModel,
    receptionRecordsModel: ReceptionRecordsViewModel,
    navigateToReceptionRecords: () -> Unit,
    emrModel: EMRViewModel,
    navigateToEMR: () -> Unit,
    profileModel: ProfileNavigationModel,
    navigateToProfile: () -> Unit,
) {
    // The notification's patient becomes the active one before their section opens
    val selectPatientOf = { n: NotificationApp ->
        n.userBarcode?.let { userModel.setActiveUser(userModel.getUserIdByBarcode(it)) }
    }
    // Deleting pops back to the list on the inner controller. Recording stores the notification
    // and opens the select-user dialog, whose continuation starts the record. The three "show"
    // callbacks set the initial item and the patient first, then leave the section.
    NotificationPage(
        id,
        onDelete = {
            notificationsModel.deleteNotifications(listOf(it))
            navController.popBackStack()
        },
        onRecord = {
            setSelectedNotification(it)
            onShowSelectUserDialog()
        },
        onReview = navigateToReception,
        onShowRecord = { n, withActiveRecords ->
            receptionRecordsModel.setInitialItemId(n.objectId, withActiveRecords)
            selectPatientOf(n)
            navigateToReceptionRecords()
        },
        onShowEMR = { n ->
            n.objectId?.let { emrModel.setInitialItemId(it) }
            selectPatientOf(n)
            navigateToEMR()
        },
        onShowContract = { n ->
            n.userBarcode?.let {
                // The barcode is looked up among known users. Only a positive id switches the
                // current user, so an unknown barcode leaves the current user unchanged.
                val userId = userModel.getUserIdByBarcode(it)
                if (userId > 0) userModel.setCurrentUser(userId)
                // The destination is stored only when the notification has a barcode. Without one,
                // the profile opens with no stored destination.
                profileModel.rememberDestination("profile_info")
            }
            navigateToProfile()
        },
    )
}
