/*
 * Shows a patient's reception records for one clinic and branch as an in-page navigation graph
 * with a list, a record detail screen, document screens and an EMR screen. State comes from view
 * models scoped to the host activity, so other screens of the same activity share it. Records are
 * reloaded when the active user changes, on resume after the first start, when a local broadcast
 * arrives and when a cancel request succeeds. A payment click first stores the payment record,
 * then opens a signing dialog, and while that dialog shows a reception order is created and its
 * payment intent can be launched.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.PaymentDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import senatorov.roman.simedpatient_security.managers.LockManager

/**
 * Action string for the broadcast that makes an open records page reload its records; the receiver
 * below listens only for this action.
 */
const val RECEPTION_RECORD_BROADCAST = "ru.jalnezo.reception_record"

/**
 * Thin horizontal line in the app's disabled colour, hairline thick by default.
 */
@Composable
internal fun Divider(thickness: Dp = Dp.Hairline) {
    HorizontalDivider(thickness = thickness, color = colorResource(R.color.colorDisabled))
}

/**
 * Fixed 50dp bold header row on the main background colour, used to title a section.
 */
@Composable
internal fun SectionHeader(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(R.color.colorMainBackground))
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, color = colorResource(R.color.colorBlackText), fontWeight = FontWeight.Bold)
    }
}

/**
 * Builds its own NavHostController, so the back stack of these destinations is separate from any
 * outer navigation. When singleRecordMode is true the graph opens on the detail screen and skips
 * the initial list load.
 */
@Composable
fun ReceptionRecordsPage(
    mClinicId: Int,
    mBranchId: Int,
    singleRecordMode: Boolean,
    startReceptionRecordFragment: NextFragment,
    onInstallAppForOnlineReception: () -> Unit,
    navigateToListFragment: () -> Unit
) {
    val context = LocalContext.current
    // Precondition: the composition must be hosted directly by a ComponentActivity, or this cast
    // throws ClassCastException.
    val activity = context as ComponentActivity
    val navController = rememberNavController()

    val userDataModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val selectUserModel: SelectUserViewModel = viewModel(viewModelStoreOwner = activity)
    val receptionRecordsModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = activity)
    val receptionRecordModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val managementModel: ReceptionRecordManagementViewModel =
        viewModel(viewModelStoreOwner = activity)
    val docsModel: DocumentViewModel = viewModel(viewModelStoreOwner = activity)
    val userConsentModel: UserConsentViewModel = viewModel(viewModelStoreOwner = activity)
    val signDocsModel: SignDocsViewModel = viewModel(viewModelStoreOwner = activity)
    val showSignDocsDialog by signDocsModel.showSignDocsDialog.collectAsState()

    val currentUser by userDataModel.activeUser.collectAsState()
    val userRecords by receptionRecordsModel.userRecords.collectAsState()
    val loading by receptionRecordsModel.isLoading.collectAsState()
    val error by receptionRecordsModel.error.collectAsState()
    val isCancelStarted by managementModel.isCancelRequestSuccess.collectAsState()
    val initialItemId by receptionRecordsModel.initialItemId.collectAsState()
    val initialItemIsOpen by receptionRecordsModel.openInitialItem.collectAsState()
    // Starts true and is cleared by the first resume or by the first load below, so the first
    // ON_RESUME does not fire a second load right after the initial one.
    val initializing = remember { mutableStateOf(true) }

    val currentRecord by receptionRecordsModel.currentRecord.collectAsState()
    val currentRecordType by receptionRecordsModel.currentRecordType.collectAsState()

    val paymentRecord by receptionRecordsModel.paymentRecord.collectAsState()
    val paymentRecordType by receptionRecordsModel.paymentRecordType.collectAsState()

    val listState: LazyListState = rememberLazyListState()

    // Read once inside remember, so a change to this clinic setting is only seen after this page
    // leaves and re-enters composition; the same holds for the online payment flag below.
    val useMedicalRecords = remember {
        SettingsManager.getBooleanOption(
            context,
            mClinicId,
            SettingType.UseMedicalRecords,
            true
        )
    }
    val useOnlinePayment = remember {
        SettingsManager.getBooleanOption(
            context,
            mClinicId,
            SettingType.AllowOnlinePayment,
            true
        )
    }

    // When online payment is disabled the click only shows a short "payment unavailable" toast and
    // no payment state changes.
    val onPaymentClickHandler: (ReceptionRecord, ReceptionRecordType) -> Unit =
        { receptionRecord, recordType ->
            if (!useOnlinePayment) {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Сервис оплаты временно не доступен!", Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                // Consent state is kept when the same record is clicked again and cleared for a
                // different record. Before any payment click paymentRecord is null, so the
                // comparison differs and reset runs.
                if (paymentRecord?.internetEntryGUID != receptionRecord.internetEntryGUID) {
                    userConsentModel.reset()
                }
                receptionRecordsModel.setPaymentRecord(receptionRecord, recordType)
                // Only a sign request is made here; the order itself is created by the effect
                // keyed on showSignDocsDialog once the dialog becomes visible.
                signDocsModel.onSignRequest()
            }
        }

    // An empty GUID is ignored, so no detail screen is opened for a record without one.
    val navigateToRecord = remember {
        { internetEntryGUID: String, type: ReceptionRecordType ->
            if (internetEntryGUID.isNotEmpty()) {
                receptionRecordsModel.setCurrentRecord(
                    internetEntryGUID, type
                )
                navController.navigate("info")
            }
        }
    }

    val onListItemClickHandler: (ReceptionRecord, ReceptionRecordType) -> Unit = remember {
        { receptionRecord, recordType ->
            navigateToRecord(receptionRecord.internetEntryGUID, recordType)
        }
    }

    // Created once and reused across pause and resume, so registration and unregistration always
    // act on the same instance.
    val broadcastReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(p0: Context?, p1: Intent?) {
                currentUser?.let {
                    // Reloads for the current user only when one is set; with no user the
                    // broadcast is dropped.
                    receptionRecordsModel.loadRecords(it, mClinicId, mBranchId)
                }
            }
        }
    }


    LaunchedEffect(Unit) {
        signDocsModel.setActiveUserMode(true)
    }

    // Paired with the registration on ON_RESUME; unregistering a receiver that is not registered
    // throws IllegalArgumentException, so the two events must stay matched.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        activity.unregisterReceiver(broadcastReceiver)
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        val filter = IntentFilter(RECEPTION_RECORD_BROADCAST)
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            activity,
            broadcastReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The first resume only registers the receiver; later resumes, such as returning from the
        // payment page, reload the records.
        if (initializing.value) {
            initializing.value = false
            return@LifecycleEventEffect
        }
        currentUser?.let {
            receptionRecordsModel.loadRecords(
                it,
                mClinicId,
                mBranchId,
            )
        }
    }

    // Re-runs whenever the active user changes, loading that user's records; in single record mode
    // it returns before loading and before clearing the initializing flag.
    LaunchedEffect(currentUser, singleRecordMode) {
        if (singleRecordMode) return@LaunchedEffect
        currentUser?.let {
            receptionRecordsModel.loadRecords(
                it,
                mClinicId,
                mBranchId,
            )
        }
        initializing.value = false
    }

    // isCancelStarted is treated as three states: true shows a success toast and reloads, false
    // shows a failure toast, null does nothing.
    LaunchedEffect(isCancelStarted) {
        if (isCancelStarted == true) {
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Отправлен запрос на отмену записи", Toast.LENGTH_LONG
                ).show()
            }
            currentUser?.let {
                receptionRecordsModel.loadRecords(
                    it,
                    mClinicId,
                    mBranchId,
                )
            }
        } else if (isCancelStarted == false) {
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Не удалось отменить запись", Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // Assumes setPaymentRecord stored a record type together with the record, since both are
    // force-unwrapped along with the active user.
    LaunchedEffect(showSignDocsDialog) {
        if (showSignDocsDialog && paymentRecord != null) {
            userConsentModel.createReceptionOrder(
                userDataModel.activeUser.value!!,
                paymentRecord!!.internetEntryGUID,
                paymentRecordType!!.type
            )
        }
    }

    // Locate the initial record in one of the sections and scroll to it
    LaunchedEffect(userRecords, initialItemId) {
        // Waits until both the records and a target GUID are present; the effect re-runs when
        // either changes.
        if (userRecords == null || initialItemId == null) return@LaunchedEffect
        val initialRecordGuid = initialItemId ?: ""
        var recordType = ReceptionRecordType.Waiting
        var index =
            userRecords?.waiting?.indexOfFirst { it.internetEntryGUID == initialItemId } ?: -1
        // Sections are searched in order waiting, approved, history, and the running offset
        // converts a position inside a section into a list index. Example: waiting has 2 records
        // and approved has 3; a history record at position 0 gets offset 2 + 2 = 4, then 4 + 1 + 3
        // = 8, so the list scrolls to index 8.
        var scrollIndex = 1
        if (index < 0) {
            recordType = ReceptionRecordType.Approved
            scrollIndex = 2 + (userRecords?.waiting?.size ?: 0)
            index =
                userRecords?.approved?.indexOfFirst { it.internetEntryGUID == initialItemId } ?: -1
        }
        if (index < 0) {
            recordType = ReceptionRecordType.History
            scrollIndex += 1 + (userRecords?.approved?.size ?: 0)
            index =
                userRecords?.history?.indexOfFirst { it.internetEntryGUID == initialItemId } ?: -1
        }
        if (index < 0) {
            // A GUID found in no section is cleared, so the search does not repeat on the next
            // records update.
            receptionRecordsModel.setInitialItemId(null)
            return@LaunchedEffect
        }
        // The scroll suspends until the animation ends, and only then the detail screen may be
        // opened for the matched section type.
        listState.animateScrollToItem(index + scrollIndex)
        if (initialItemIsOpen) {
            navigateToRecord(initialRecordGuid, recordType)
        }
        // Clearing the target after handling makes the scroll and optional open happen once per
        // requested GUID.
        receptionRecordsModel.setInitialItemId(null)
    }

    if (showSignDocsDialog) {
        val openUrl: () -> Unit =
            {
                userConsentModel.paymentIntent?.let {
                    // Records activity time with the lock manager just before control passes to
                    // the external payment intent; with no intent prepared the click does nothing.
                    LockManager.getInstance().appLock.setLastActiveMillis()
                    activity.startActivity(it)
                }
            }
        // Dismissing the dialog only hides it through the signing model; the stored payment record
        // stays.
        PaymentDialog({ signDocsModel.setShowSignDocsDialog(false) }, openUrl)
    }

    // No navigation graph is built until an active user exists; a full-screen loading indicator is
    // shown instead.
    if (currentUser == null) {
        FullScreenLoadingIndicator()
        return
    }

    NavHost(
        navController = navController,
        startDestination = if (singleRecordMode) "info" else "list",
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorWhite))
    ) {
        composable("list") {
            // Passes the list, error and loading flows as State objects so the list destination
            // reads their latest values when it recomposes.
            ReceptionRecordsPageContent(
                receptionRecordModel,
                selectUserModel,
                startReceptionRecordFragment,
                listState,
                receptionRecordsModel.userRecords.collectAsState(),
                onPaymentClickHandler,
                onInstallAppForOnlineReception,
                receptionRecordsModel.error.collectAsState(),
                useMedicalRecords,
                onListItemClickHandler,
                receptionRecordsModel.isLoading.collectAsState()
            )(this, it)
        }
        composable(
            "info",
            enterTransition = { slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn() },
            exitTransition = { slideOutHorizontally() + fadeOut() },
            popEnterTransition = { slideInHorizontally() + fadeIn() },
            popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut() }) {
            // The detail screen receives snapshot values read in this composable, so it updates
            // when this page recomposes with new record, error or loading values.
            ReceptionRecordInfoContent(
                onPaymentClickHandler,
                currentRecord,
                currentRecordType,
                onInstallAppForOnlineReception,
                error,
                navController,
                singleRecordMode,
                navigateToListFragment,
                activity,
                receptionRecordsModel,
                mClinicId,
                mBranchId,
                currentUser,
                loading
            )
        }
        composable("identity_document", content = ComposableSingletonsReceptionRecordsPageKt.identityDocumentDestination)
        composable("reception_document", content = ComposableSingletonsReceptionRecordsPageKt.receptionDocumentDestination)
        composable(
            "emr",
            enterTransition = { slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn() },
            exitTransition = { slideOutHorizontally() + fadeOut() },
            popEnterTransition = { slideInHorizontally() + fadeIn() },
            popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut() }) {
            // The EMR destination receives the current record as a State together with the
            // document model, nav controller and activity, and is invoked with the back-stack
            // entry.
            with(ReceptionRecordsPageEmrCallbacks(receptionRecordsModel.currentRecord.collectAsState(), docsModel, navController, activity)) {
                invoke(it)
            }
        }
    }
}

/**
 * Detail destination: shows an error message, the selected record, or nothing when neither is set,
 * and overlays a loading indicator while records load.
 */
@Composable
private fun ReceptionRecordInfoContent(
    onPaymentClick: (ReceptionRecord, ReceptionRecordType) -> Unit,
    currentRecord: ReceptionRecord?,
    currentRecordType: ReceptionRecordType,
    onInstallAppForOnlineReception: () -> Unit,
    error: String?,
    navController: NavHostController,
    singleRecordMode: Boolean,
    navigateToListFragment: () -> Unit,
    activity: ComponentActivity,
    receptionRecordsModel: ReceptionRecordsViewModel,
    clinicId: Int,
    branchId: Int,
    currentUser: UserDataModel?,
    loading: Boolean
) {
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        // An error takes priority: while error is set, the record is not shown even if
        // one is loaded.
        when {
            error != null -> {
                PrimaryTextError(
                    text = "Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: ${error}",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(15.dp)
                        .wrapContentSize(),
                    textAlign = TextAlign.Center,
                )
            }
            // The non-null check here is what makes the later !! on currentRecord safe at
            // composition time.
            currentRecord != null -> {
                // Document and EMR buttons push their own destinations on the local graph.
                ReceptionRecordInfoPage(
                    receptionType = currentRecordType,
                    receptionRecord = currentRecord,
                    navigateToDocumentView = { navController.navigate("reception_document") },
                    navigateToEMR = { navController.navigate("emr") },
                    navigateBack = {
                        if (singleRecordMode) {
                            // In single record mode there is no list below this screen, so the
                            // outer list callback runs and the graph switches to the list
                            // destination, removing this detail screen from the back stack.
                            navigateToListFragment()
                            navController.navigate("list") {
                                popUpTo("info") { inclusive = true }
                            }
                        } else {
                            activity.runOnUiThread {
                                // Posted through runOnUiThread, so the pop happens on the main
                                // thread.
                                navController.popBackStack()
                            }
                        }
                    },
                    onPaymentClick = {
                        onPaymentClick(currentRecord, currentRecordType)
                    },
                    onUpdateRecords = {
                        receptionRecordsModel.loadRecords(
                            user = currentUser!!,
                            clinicId = clinicId,
                            branchId = branchId
                        )
                    },
                    onInstallAppForOnlineReception = onInstallAppForOnlineReception
                )
            }
        }
        // Drawn after the content inside the same Box, so the indicator sits on top of the error
        // or record while loading is true.
        if (loading) {
            FullScreenLoadingIndicator()
        }
    }
}
