/*
 * Builds per-activity navigation state and turns notification payloads into navigation.
 * rememberAppState joins activity-scoped view models, the database from ApplicationDataManager and
 * the clinic and branch ids read by DataPathDefault into one AppState, kept while the same
 * NavHostController is passed. Top-level moves all go through navigateToTopLevelDestination.
 * showTargetView parses a notification Bundle into NotificationData and picks a screen first by
 * notification type, then by object type. Record lookups finish in view-model callbacks that
 * return to the UI thread, and a record needing review is published on recordForReview until
 * observers clear it with resetRecordForReview.
 */
package ru.jalnezo.simedpatientcommon.core

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToBranch
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToBranches
import ru.jalnezo.simedpatientcommon.clinics.clientCard.navigateToClientCard
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.navigateToEMR
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.navigateToReceptionRecords
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.navigateToReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToFAQ
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblemMessages
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblems
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToServices
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationDialogViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotification
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotificationMessages
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotifications
import ru.jalnezo.simedpatientcommon.profile.navigateToProfile

@Composable
fun rememberAppState(
    navController: NavHostController = rememberNavController(),
    isNavigationBottomBar: Boolean
): AppState {
    // The cast throws ClassCastException unless the context is a ComponentActivity; that activity
    // then owns the view models below, so all callers in it share one instance of each instead of
    // getting per-destination ones.
    val context = LocalContext.current as ComponentActivity


    val userViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val profileModel: ProfileNavigationModel = viewModel(viewModelStoreOwner = context)
    val emrViewModel: EMRViewModel = viewModel(viewModelStoreOwner = context)
    val receptionViewModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = context)
    val notificationViewModel: NotificationsViewModel = viewModel(viewModelStoreOwner = context)
    val notificationDialogViewModel: NotificationDialogViewModel = viewModel(viewModelStoreOwner = context)

    // With no keys, the database is fetched once and reused across recompositions.
    val db = remember {
        val dataManager = ApplicationDataManager.getInstance(context)

        dataManager.getDatabase()
    }

    // Keyed only on navController: a new isNavigationBottomBar value or changed XML ids do not
    // rebuild AppState. isNavigationBottomBar fills the isSingleBranch parameter.
    return remember(
        navController
    ) {
        AppState(
            DataPathDefault.clinicIdLoadFromXml(context),
            DataPathDefault.branchIdLoadFromXml(context),
            isNavigationBottomBar,
            db,
            navController,
            userViewModel,
            profileModel,
            emrViewModel,
            receptionViewModel,
            notificationViewModel,
            notificationDialogViewModel,
        )
    }
}


@Stable
class AppState(
    val medorgId: Int,
    val branchId: Int,
    val isSingleBranch: Boolean,
    val db: DBHelper,
    val navController: NavHostController,
    val userModel: UserDataViewModel,
    val profileModel: ProfileNavigationModel,
    val emrModel: EMRViewModel,
    val recordsModel: ReceptionRecordsViewModel,
    val notificationsModel: NotificationsViewModel,
    val notificationsDialogModel: NotificationDialogViewModel
) {

    private val scope = CoroutineScope(Dispatchers.IO)

    val topLevelDestinations: List<TopLevelDestination> = TopLevelDestination.entries

    /**
     * Reads the back stack as Compose State, so a calling composable recomposes after each
     * navigation; null until there is a current entry.
     */
    @Composable
    fun getCurrentDestination(): NavDestination? {
        return navController
            .currentBackStackEntryAsState().value?.destination
    }

    /**
     * First entry in declaration order whose route matches the current destination, or null on any
     * screen that is not top level.
     */
    @Composable
    fun getCurrentTopLevelDestination(): TopLevelDestination? {
        return TopLevelDestination.entries.firstOrNull { destination ->
            getCurrentDestination()?.hasRoute(destination.route) == true
        }
    }

    /**
     * Pending record and client barcode for a review dialog, null when none. A StateFlow drops a
     * value equal to the current one, so observers must call resetRecordForReview after handling
     * it or the same record reached again will not reach them.
     */
    private val _recordForReview = MutableStateFlow<Pair<ReceptionRecord, String>?>(null)
    val recordForReview = _recordForReview.asStateFlow()

    fun resetRecordForReview() {
        _recordForReview.value = null
    }

    /**
     * Both builders pop down to the graph's start destination, keeping it, and launch single-top,
     * so switching tabs neither piles up screens nor duplicates the top one.
     */
    fun navigateToTopLevelDestination(topLevelDestination: TopLevelDestination) {

        val topLevelNavOptions = if (navController.currentBackStackEntry?.destination.isRouteInHierarchy(topLevelDestination.route)) {
            navOptions {
                popUpTo(navController.graph.findStartDestination().id)
                launchSingleTop = true
            }
        } else {
            navOptions {
                popUpTo(navController.graph.findStartDestination().id) {
                }
                launchSingleTop = true
            }
        }

        // Leaving the EMR screen: reset its tab shortly after navigation
        if (navController.currentBackStackEntry?.destination.isRouteInHierarchy(TopLevelDestination.EMR.route)) {
            // The check reads the destination before the navigate call below, so it fires when
            // leaving EMR, including EMR to EMR; the reset runs 250 ms later on the IO scope
            // without holding up navigation.
            scope.launch {
                delay(250)
                emrModel.setCurrentTab(0)
            }
        }

        when (topLevelDestination) {
            TopLevelDestination.BRANCHES -> {
                // With one branch, its screen opens directly for the branchId read from XML
                // instead of the list.
                if (!isSingleBranch) {
                    navController.navigateToBranches(topLevelNavOptions)
                } else navController.navigateToBranch(branchId, topLevelNavOptions)
            }

            TopLevelDestination.WORKERS -> navController.navigateToWorkers(topLevelNavOptions)
            TopLevelDestination.SERVICES -> navController.navigateToServices(topLevelNavOptions)
            TopLevelDestination.BARCODE -> navController.navigateToClientCard(
                topLevelNavOptions
            )
            TopLevelDestination.EMR -> navController.navigateToEMR(topLevelNavOptions)
            TopLevelDestination.RECEPTIONS -> navController.navigateToReceptionRecords(
                topLevelNavOptions
            )

            TopLevelDestination.PROFILE -> navController.navigateToProfile(topLevelNavOptions)
            TopLevelDestination.NOTIFICATIONS -> navController.navigateToNotifications(
                topLevelNavOptions
            )

            TopLevelDestination.FAQ -> navController.navigateToFAQ(topLevelNavOptions)
        }
    }

    @JvmOverloads
    fun navigateToReceptionRecord(branchId: Int = 0) {
        val topLevelNavOptions = navOptions {
            launchSingleTop = true
        }
        navController.navigateToReceptionRecord(branchId, topLevelNavOptions)
    }

    private class NotificationData {

        var notificationId: Int = 0
        var notificationType: NotificationType? = null

        var objectId: String? = null
        var objectType: ApplicationNotificationType? = null

        var remoteNotificationId: Int = 0
        var clinicId: Int = 0

        var userBarcode: String? = null
        var doctorId: String? = null
    }

    /**
     * Accepts two payload shapes. If the int "target_type" maps to a type, "target_id" is the
     * object id and the int "notificationType" indexes NotificationType, ignored when out of
     * range. Otherwise the string "objectType" is parsed, with "objectId" as the id, and an
     * unmapped type returns null. A missing "objectType" gives "" so toInt throws, as does a
     * non-numeric "notificationId"; the catch turns either into null and the payload is ignored.
     */
    private fun readArguments(arguments: Bundle?): NotificationData? {

        if (arguments == null) return null

        try {
            val result = NotificationData()
            result.objectType =
                ApplicationNotificationType.getValue(arguments.getInt("target_type", -1))

            if (result.objectType == null) {
                val objectType = arguments.getString("objectType", "").toInt()
                result.objectType = ApplicationNotificationType.getValue(objectType)

                if (result.objectType == null) return null
                else {
                    result.objectId = arguments.getString("objectId")
                }
            } else {
                result.objectId = arguments.getString("target_id")
                val notificationTypeIndex = arguments.getInt("notificationType", -1)

                if (notificationTypeIndex >= 0 && notificationTypeIndex < NotificationType.entries.size) {
                    result.notificationType = NotificationType.entries[notificationTypeIndex]
                }
            }

            result.remoteNotificationId = arguments.getString("notificationId", "-1").toInt()
            result.notificationId = arguments.getInt("notificationLocalId", -1)

            result.clinicId = arguments.getInt("clinic_id", -1)
            result.userBarcode = arguments.getString("clientCard")
            result.doctorId = arguments.getString("DOC_ID")

            // For example, an absent "clinic_id" reads as -1 and becomes medorgId, as does an
            // explicit 0.
            if (result.clinicId <= 0) result.clinicId = medorgId

            return result
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Seeds the record to select and the active user before navigating; an exception in either
     * step is dropped and navigation still happens.
     */
    fun navigateToReceptions(clinicId: Int, recordId: String?, userBarcode: String?, needOpen: Boolean) {
        try {
            if (recordId != null) recordsModel.setInitialItemId(recordId, needOpen)
            if (userBarcode != null) userModel.setActiveUser(userModel.getUserIdByBarcode(userBarcode))
        } catch (e : Exception) {
            // nothing
        }

        navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
    }

    private fun navigateToReceptions(n: NotificationData, needOpen: Boolean) {
        navigateToReceptions(n.clinicId, n.objectId, n.userBarcode, needOpen)
    }

    /**
     * Does nothing unless documentId is positive. The lookup uses this state's branchId, and
     * runOnUiThread moves the callback to the UI thread because showReceptionRecord navigates.
     */
    fun navigateToReceptionByDocumentId(context: ComponentActivity, clinicId: Int, documentId: Int, barcode: String, withDialog: Boolean) {
        if (documentId > 0) {
            recordsModel.getRecordByDocumentId(clinicId, branchId, barcode, documentId) {
                context.runOnUiThread {
                    showReceptionRecord(clinicId, branchId, it, barcode, withDialog)
                }
            }
        }
    }

    /**
     * A numeric DOC_ID wins and keeps the dialog; otherwise a numeric object id is used without
     * it. For example, DOC_ID "57" gives 57 with dialog, no DOC_ID and object id "12" gives 12
     * without, and neither numeric leaves -1, which is ignored. A null barcode makes !! throw,
     * which only showTargetView's catch handles.
     */
    private fun goToReceptionRecordByDocumentId(
        context: ComponentActivity,
        n: NotificationData
    ) {
        var needId = -1
        var showDialog = true

        try {
            needId = n.doctorId!!.toInt()
        } catch (e : Exception) {
            // nothing
        }

        if (needId < 0) {
            try {
                needId = n.objectId!!.toInt()
                showDialog = false
            } catch (e : Exception) {
                // nothing
            }
        }

        navigateToReceptionByDocumentId(context, n.clinicId, needId, n.userBarcode!!, showDialog)
    }

    /**
     * setData runs before navigating so the messages screen has its notification; without one the
     * list opens.
     */
    private fun goToReceptionReminderDialog(
        n: NotificationApp?
    ) {

        if (n == null) {
            navController.navigateToNotifications(false)
        } else {
            notificationsDialogModel.setData(n)
            navController.navigateToNotificationMessages()
        }
    }

    /**
     * A null record falls back to the receptions list. Without dialog the list opens with the
     * record selected by its internetEntryGUID; with dialog nothing navigates and the pair is only
     * published on recordForReview.
     */
    private fun showReceptionRecord(needClinicId: Int, branchId: Int, it: ReceptionRecord?, barcode: String, withDialog: Boolean) {

        if (it == null) {
            navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
        }  else {
            if (!withDialog) navigateToReceptions(needClinicId, it.internetEntryGUID, barcode, true)
            else _recordForReview.tryEmit(Pair(it, barcode))
        }
    }

    /**
     * Returns silently when readArguments gives null. The two NotificationType cases take priority
     * over objectType, and the outer catch ends handling quietly on any exception, such as a !! on
     * a missing barcode or id.
     */
    fun showTargetView(context: ComponentActivity, arguments: Bundle?) {

        val notificationData = readArguments(arguments) ?: return

        try {
            if (notificationData.notificationType == NotificationType.SignContractResult) {

                // The profile destination is recorded whenever a barcode is present, even if no
                // user matches it; the user switches only for a positive id.
                notificationData.userBarcode?.let {
                    val userId = userModel.getUserIdByBarcode(it)
                    if (userId > 0)
                        userModel.setCurrentUser(userId)
                    profileModel.rememberDestination("profile_info")
                }

                navigateToTopLevelDestination(TopLevelDestination.PROFILE)
            } else if (notificationData.notificationType == NotificationType.SignReceptionDocumentResult) {
                navigateToReceptions(notificationData, true)
            } else
                when (notificationData.objectType) {
                    // A non-numeric id opens the problem list; a null id throws
                    // NullPointerException, which only the outer catch takes, so nothing opens.
                    ApplicationNotificationType.SiMedMobileProblem -> {
                        try {
                            val problemId = notificationData.objectId!!.toLong()
                            navController.navigateToProblemMessages(problemId)
                        } catch (ex: NumberFormatException) {
                            navController.navigateToProblems()
                        }
                    }

                    ApplicationNotificationType.reception_record -> {
                        navigateToReceptions(notificationData, false)
                    }

                    ApplicationNotificationType.emr_documents -> {
                        val documentId = notificationData.objectId
                        if (documentId != null) {
                            emrModel.setInitialItemId(documentId)
                        }

                        notificationData.userBarcode?.let {
                            val userId = userModel.getUserIdByBarcode(it)
                            userModel.setActiveUser(userId)
                        }
                        navigateToTopLevelDestination(TopLevelDestination.EMR)
                    }

                    // The remote id comes from the object id, not remoteNotificationId; a
                    // non-numeric id, or no local row so [0] throws, opens the notifications list.
                    ApplicationNotificationType.notification,
                    ApplicationNotificationType.DocumentForReviewAdvanced -> {
                        try {
                            val remoteNotificationId = notificationData.objectId!!.toInt()
                            val targetNotification = db.ReadNotificationsAtRemoteMessageId(remoteNotificationId)[0]
                            navController.navigateToNotification(targetNotification.notificationId)
                        } catch (ex: Exception) {
                            navController.navigateToNotifications(false)
                        }
                    }

                    ApplicationNotificationType.DocumentForReview -> {
                        goToReceptionRecordByDocumentId(context, notificationData)
                    }

                    // The local copy by object id wins. Otherwise a remote id of 0 or less, -1 by
                    // default, shows the list; else the notification is preloaded by remote id and
                    // barcode, and its callback returns to the UI thread, where null also shows
                    // the list.
                    ApplicationNotificationType.ReceptionRecordReminder -> {
                        val notification = db.getNotificationByObjectId(notificationData.objectId)

                        if (notification != null) {
                            goToReceptionReminderDialog(notification)
                        } else if (notificationData.remoteNotificationId <= 0)
                            goToReceptionReminderDialog(null)
                        else {
                            notificationsModel.preloadNotification(
                                notificationData.remoteNotificationId,
                                notificationData.userBarcode!!
                            ) {
                                context.runOnUiThread {
                                    goToReceptionReminderDialog(it)
                                }
                            }
                        }
                    }

                    else -> {}
                }
        } catch (e: Exception) {
            // nothing
        }
    }
}
