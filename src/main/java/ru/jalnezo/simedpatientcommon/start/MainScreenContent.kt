/*
 * Shows the main app area: a full-size column, padded by the caller's insets, holding a navigation
 * host that starts on the branches screen. The class is itself the `@Composable (PaddingValues) ->
 * Unit` content lambda, so every screen callback closes over the constructor values. buildNavGraph
 * registers each destination and wires its actions either to `appState` helpers (tabs, reception
 * booking) or to `navController` (push and pop). The profile logout action and the
 * reception-record completion are the two paths that change shared state beyond navigation.
 */
package ru.jalnezo.simedpatientcommon.start

import android.app.NotificationManager
import android.content.Context

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.navOptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesRoute
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesScreen
import ru.jalnezo.simedpatientcommon.clinics.clientCard.ClientCardScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordScreen
import ru.jalnezo.simedpatientcommon.clinics.faq.FAQScreen
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblemMessages
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionScreen
import ru.jalnezo.simedpatientcommon.clinics.service.ServicesScreen
import ru.jalnezo.simedpatientcommon.core.AppState
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsScreen
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotificationMessages
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentScreen
import ru.jalnezo.simedpatientcommon.profile.ProfileScreen
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddFamilyProfile
import ru.jalnezo.simedpatientcommon.profile.newProfile.navigateToAddProfile
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Implementing the function type lets an instance be passed directly wherever padded composable
 * content is expected.
 */
internal class MainScreenContent internal constructor(
    private val appState: AppState,
    private val navController: NavHostController,
    private val singleBranch: Int?,
    private val branchAdditionalInfo: (@Composable () -> Unit)?,
    private val branchBottomInfo: (@Composable () -> Unit)?,
    private val showPromotionsOnBranchPage: Boolean,
    private val showPromotionsOnMainPage: Boolean,
    private val bonusCard: (@Composable (UserDataModel?) -> Unit)?,
    private val profileNavigationModel: ProfileNavigationModel,
    private val context: ComponentActivity,
    private val userModel: UserDataViewModel,
    private val scope: CoroutineScope,
    private val confirmedRecordDateState: MutableState<String?>,
    private val selectUserModel: SelectUserViewModel
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPaddings: PaddingValues) {
        // Composed on every recomposition of this content, whichever destination is currently
        // shown.
        ExitAppBackHandler()

        // `background` comes before `padding`, so the colour fills the whole area while the
        // content is inset by `innerPaddings`.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.colorBackground))
                .padding(innerPaddings),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The start destination must be among the routes registered by buildNavGraph, or
            // NavHost fails when the graph is built.
            NavHost(
                navController = appState.navController,
                startDestination = BranchesRoute,
                builder = ::buildNavGraph
            )
        }
    }

    private fun buildNavGraph(
        navHost: NavGraphBuilder
    ) {
        // The first callback opens reception booking for the chosen branch. The second records
        // "dms_view" before switching to the profile tab, so the remembered value is already set
        // when navigation happens.
        navHost.BranchesScreen(
            navController,
            { branchId -> appState.navigateToReceptionRecord(branchId = branchId) },
            {
                profileNavigationModel.rememberDestination("dms_view")
                appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE)
            },
            singleBranch = singleBranch,
            branchAdditionalInfo = branchAdditionalInfo,
            branchBottomInfo = branchBottomInfo,
            showPromotionsOnBranchPage = showPromotionsOnBranchPage,
            showPromotionsOnMainPage = showPromotionsOnMainPage,
        )
        navHost.WorkersScreen(
            { branchId -> appState.navigateToReceptionRecord(branchId = branchId) })
        // The booking callback ignores its first argument. The other callback opens the workers
        // list filtered by both branch and service.
        navHost.ServicesScreen(
            { _, branchId -> appState.navigateToReceptionRecord(branchId = branchId) }) { _, branchId, serviceId ->
            navController.navigateToWorkers(branchId, serviceId)
        }
        // A null `bonusCard` becomes an empty composable, so the client card screen always
        // receives a lambda.
        navHost.ClientCardScreen(bonusCard ?: {})
        navHost.EMRScreen()
        navHost.ReceptionRecordsScreen { appState.navigateToReceptionRecord() }
        // The logout steps run in order: stop the authorization checker service, remove stored
        // application data, clear the user model, cancel notifications, and only then open the
        // phone login activity.
        navHost.ProfileScreen(
            {
                ServiceHelper.StopService(
                    context,
                    AuthorizationCheckerService::class.java
                )
                ApplicationDataManager.getInstance(context).remove(context)
                userModel.clear()
                // Any exception from the service lookup, the cast or `cancelAll` is swallowed, so
                // logout still reaches the login screen.
                try {
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancelAll()
                } catch (ignored: Exception) {

                }
                startNewActivity(
                    context,
                    PhoneLoginActivity::class.java
                )
            },
            { navController.navigateToAddProfile() }
        )

        // The callbacks are passed in order: book a reception, open the receptions tab, open the
        // EMR tab, open the profile tab, open notification messages, and open the reception linked
        // to a notification.
        navHost.NotificationsScreen(
            { appState.navigateToReceptionRecord() },
            { appState.navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS) },
            { appState.navigateToTopLevelDestination(TopLevelDestination.EMR) },
            { appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE) },
            { navController.navigateToNotificationMessages() },
            {
                // This path requires `userBarcode` to be non-null, and `objectId` is converted
                // with `toInt()` before the call.
                appState.navigateToReceptionByDocumentId(
                    context,
                    it.clinicId,
                    it.objectId.toInt(),
                    it.userBarcode!!,
                    false
                )
            })

        // With `restoreState = true`, previously saved state of the problem-messages destination
        // is restored when it is navigated to.
        navHost.FAQScreen { userId ->
            navController.navigateToProblemMessages(
                userId,
                navOptions { restoreState = true })
        }

        // The callback receives the confirmed record date string. For "" or whitespace only the
        // tab switch happens. Otherwise the delayed confirmation is launched on `scope`, and
        // because `launch` returns at once, navigation does not wait for it.
        navHost.ReceptionRecordScreen({
            if (it.isNotBlank()) {
                scope.launch {
                    confirmRecordDateAfterDelay(
                        it,
                        confirmedRecordDateState
                    )
                }
            }
            appState.navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
        }) { navController.popBackStack() }

        // Back pops the promotion off the stack, and the second action opens reception booking.
        navHost.PromotionScreen({ navController.popBackStack() }, { appState.navigateToReceptionRecord() })

        // The member is added first, its result is passed to the authorization dialog, and then
        // the add-profile screen is popped.
        navHost.AddFamilyProfile({ userDataModel ->
            selectUserModel.showUserAuthDialog(userModel.addFamilyMember(userDataModel))
            navController.popBackStack()
        })

        navHost.IdentityDocumentScreen()
    }
}
