/*
 * Builds the app's root screen: a modal navigation drawer wrapped around a scaffold whose drawer,
 * top bar and content are composed by sibling functions, plus a helper that swaps activities and a
 * styled drawer item. MainScreen takes its view models from the hosting activity, starts
 * long-lived effects for notifications, the active user, broadcast receivers and incoming intents,
 * and watches the back stack to track whether a reception record is in progress. Dialogs for a
 * review request, a completed booking and leaving an unfinished booking are each shown while their
 * state value is non-null. Those state holders, and showMakeRecord, are handed to the drawer, top
 * bar and content by reference, so those parts open the dialogs by writing to them.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchMapRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionViewModel
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.core.rememberAppState
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel
import ru.jalnezo.simedpatientcommon.profile.SetIdentityDocumentDialogs
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserSelectDialogs
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

/**
 * Starts the given activity class and finishes the current one, so pressing back from the new
 * activity does not return here.
 */
internal fun startNewActivity(activity: ComponentActivity, clazz: Class<*>) {
    activity.startActivity(Intent(activity, clazz))
    activity.finish()
}

/**
 * Drawer row with a localized label and a resource icon; the icon has no content description
 * because the label already names the item, and a selected row gets a light gray background
 * instead of the drawer colour.
 */
@Composable
fun NavigationMenuItem(
    titleId: Int,
    iconId: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    NavigationDrawerItem(
        label = {
            Text(
                text = stringResource(id = titleId),
                modifier = Modifier.padding(start = 10.dp),
                color = colorResource(id = R.color.colorBlackText),
                fontWeight = FontWeight.SemiBold
            )
        },
        selected = selected,
        onClick = onClick,
        icon = {
            Icon(
                painter = painterResource(id = iconId),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorResource(id = R.color.colorPrimary)
            )
        },
        shape = RectangleShape,
        colors = NavigationDrawerItemDefaults.colors(
            selectedContainerColor = Color.LightGray,
            unselectedContainerColor = colorResource(id = R.color.colorBackground)
        )
    )
}

/**
 * singleBranch switches the app state to bottom-bar navigation when non-null; the remaining slots
 * and flags are forwarded unchanged to MainScreenContent, except navDrawerHeader, which goes to
 * the drawer content.
 */
@Composable
fun MainScreen(
    navDrawerHeader: @Composable () -> Unit = {},
    singleBranch: Int? = null,
    branchAdditionalInfo: (@Composable () -> Unit)? = null,
    branchBottomInfo: (@Composable () -> Unit)? = null,
    showPromotionsOnBranchPage: Boolean = false,
    showPromotionsOnMainPage: Boolean = true,
    bonusCard: @Composable ((user: UserDataModel?) -> Unit) = {},
) {
    // The cast requires the screen to be hosted in a ComponentActivity, otherwise it throws
    // ClassCastException; the activity is also the owner passed to every viewModel call below.
    val context = LocalContext.current as ComponentActivity
    val appState = rememberAppState(
        isNavigationBottomBar = singleBranch != null,
    )
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()
    val backStackEntryState = appState.navController.currentBackStackEntryAsState()
    val backStackEntry by backStackEntryState
    // Passing the activity as the ViewModelStoreOwner scopes these models to the activity, so
    // other screens asking for the same class with that owner get the same instances.
    val appStateViewModel = viewModel<AppStateViewModel>(context)
    val userModel = viewModel<UserDataViewModel>(context)
    val selectUserModel = viewModel<SelectUserViewModel>(context)
    val consentModel = viewModel<UserConsentViewModel>(context)
    val notificationsViewModel = viewModel<NotificationsViewModel>(context)
    val recordManagementModel = viewModel<ReceptionRecordManagementViewModel>(context)
    val profileNavigationModel = viewModel<ProfileNavigationModel>(context)
    val workerSelectModel = viewModel<WorkerSelectionViewModel>(context)
    val doctorSelectModel = viewModel<DoctorSelectionViewModel>(context)
    val createModel = viewModel<CreateReceptionRecordViewModel>(context)
    val recordModel = viewModel<ReceptionRecordViewModel>(context)
    val userAtConfirmation by recordModel.isUserAtConfirmationPage.collectAsState()
    // True while the user is anywhere other than the record confirmation page; it is recomputed
    // whenever the collected flag changes and is passed to the drawer and top bar.
    val userShouldConfirmRecord = remember { derivedStateOf { !userAtConfirmation } }
    val showRecordForReview by appState.recordForReview.collectAsState()
    // Holds the booked date text shown in the completion dialog; the holder is passed to
    // MainScreenContent as confirmedRecordDateState so content can open the dialog by writing a
    // string.
    val showCompleteRecordGoodDayState = remember { mutableStateOf<String?>(null) }
    var showCompleteRecordGoodDay by showCompleteRecordGoodDayState
    // Holds the top-level destination the user asked to open while a booking was unfinished;
    // non-null shows the leave-booking confirmation.
    val requestNavigateFromRecordTopState = remember { mutableStateOf<TopLevelDestination?>(null) }
    var requestNavigateFromRecordTop by requestNavigateFromRecordTopState
    val navigationDrawerEnabled by appStateViewModel.navDrawerGesturesEnabled.collectAsState()
    val notificationIcon = remember { mutableIntStateOf(R.drawable.ic_notify) }
    // True once a ReceptionRecordRoute has been seen in the back stack and not yet cleaned up.
    val showMakeRecord = remember { mutableStateOf(false) }
    val backStack by appState.navController.currentBackStack.collectAsState()
    // Runs on every back stack entry change. Example: the user opens the record flow, so the route
    // is in the stack and the flag becomes true; later the route is gone, so after 250 ms the five
    // record models are reset and the flag cleared. If the entry changes again within those 250
    // ms, this run is cancelled before the resets.
    LaunchedEffect(key1 = backStackEntry) {
        if (backStack.any { it.destination.isRouteInHierarchy(ReceptionRecordRoute::class) }) {
            showMakeRecord.value = true
        } else if (!showMakeRecord.value) {
            // No record was in progress, so there is nothing to reset.
            return@LaunchedEffect
        } else {
            delay(250)
            recordModel.init()
            createModel.reset()
            consentModel.reset()
            workerSelectModel.reset()
            doctorSelectModel.reset()
            showMakeRecord.value = false
        }
    }

    // collectLatest does not return while the flow stays active, so this effect lives as long as
    // the screen; it swaps the bell icon, e.g. 3 unread gives ic_notify_alert and 0 gives
    // ic_notify.
    LaunchedEffect(key1 = Unit) {
        notificationsViewModel.loadAllNotifications()
        notificationsViewModel.unreadCount.collectLatest {
            notificationIcon.intValue =
                if (it > 0)
                    R.drawable.ic_notify_alert
                else
                    R.drawable.ic_notify
        }
    }
    // Each active-user change re-initialises the record management model with that user's active ticket. A
    // null user passes null.
    LaunchedEffect(key1 = Unit) {
        // init runs before collection starts.
        userModel.init()
        userModel.activeUser.collectLatest {
            // A null user skips the call, so the record management model keeps its previous user.
            it?.let(recordManagementModel::setCurrentUser)
        }
    }
    // Receivers are registered once when the screen enters composition; MainScreenDisposable
    // supplies the DisposableEffectResult whose cleanup runs when the screen leaves.
    DisposableEffect(Unit) {
        consentModel.registerReceivers()
        userModel.registerReceivers()
        MainScreenDisposable(consentModel, userModel)
    }

    LaunchedEffect(key1 = Unit) {
        // Intents delivered to the already running activity are routed through showTargetView, and
        // the intent that launched the activity is handled once right after registration.
        context.addOnNewIntentListener {
            appState.showTargetView(context, it.extras)
        }
        appState.showTargetView(context, context.intent.extras)
    }

    // These dialog hosts are always composed and decide on their own whether to show anything.
    UserSelectDialogs(appState.navController)
    SetIdentityDocumentDialogs(appState.navController)

    // The review state unpacks into the record and a barcode; accepting first clears the state so
    // the dialog closes, then opens the receptions screen for that record on the UI thread, while
    // dismissing only clears it.
    showRecordForReview?.let { (record, barcode) ->
        ConfirmationDialog(
            title = "Ваше мнение важно!",
            message = "Пожалуйста, оцените посещение ${record.doctorName} ${record.workerName} и оставьте отзыв о приеме",
            onAccept = {
                appState.resetRecordForReview()
                context.runOnUiThread {
                    appState.navigateToReceptions(
                        record.medorgId,
                        record.internetEntryGUID,
                        barcode,
                        true
                    )
                }
            },
            onDismiss = appState::resetRecordForReview
        )
    }

    // Shown while a date string is present; both dismissing and OK set it back to null.
    showCompleteRecordGoodDay?.let { goodDay ->
        AlertDialog(
            onDismissRequest = { showCompleteRecordGoodDay = null },
            title = {
                Text(
                    text = "Вы записаны на $goodDay\nНе опаздывайте, хорошего дня!",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            },
            text = {},
            confirmButton = {
                TextButton(
                    onClick = { showCompleteRecordGoodDay = null },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = colorResource(id = R.color.colorPrimary)
                    )
                ) {
                    Text(text = stringResource(R.string.ok))
                }
            },
            containerColor = colorResource(id = R.color.colorWhite)
        )
    }

    // Accepting navigates to the stored destination and clears the request, while dismissing only
    // clears it, so the user stays in the booking flow.
    requestNavigateFromRecordTop?.let {
        ConfirmationDialog(
            title = "Запись на прием",
            message = "Запись на прием еще не оформлена. Хотите отменить оформление?",
            onAccept = {
                appState.navigateToTopLevelDestination(it)
                requestNavigateFromRecordTop = null
            },
            onDismiss = {
                requestNavigateFromRecordTop = null
            }
        )
    }

    // Gestures are always allowed while the drawer is open; on the map they would conflict with panning
    val gesturesEnabled = if (drawerState.isOpen)
        true
    else
        backStackEntry?.destination?.let {
            !it.isRouteInHierarchy(BranchMapRoute::class) && navigationDrawerEnabled
        } == true
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier
                    .widthIn(min = 0.dp, max = 275.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                drawerShape = RectangleShape,
                drawerContainerColor = colorResource(id = R.color.colorBackground)
            ) {
                Spacer(Modifier.height(12.dp))
                // The drawer content receives the record-in-progress flag, the confirm-needed
                // state and the leave-request holder, so it can raise the leave-booking dialog
                // instead of navigating directly.
                MainScreenDrawerContent(navDrawerHeader, appState, coroutineScope, showMakeRecord, userShouldConfirmRecord, requestNavigateFromRecordTopState, drawerState)
            }

        },
        drawerState = drawerState,
        gesturesEnabled = gesturesEnabled
    ) {
        // The top bar gets the same record state holders as the drawer, plus the back stack entry
        // and the notification icon state.
        Scaffold(
            topBar = {
                MainScreenTopBar(
                    appStateViewModel = appStateViewModel,
                    scope = coroutineScope,
                    drawerState = drawerState,
                    context = context,
                    navController = appState.navController,
                    recordInProcessDelegate = showMakeRecord,
                    userShouldConfirmRecordDelegate = userShouldConfirmRecord,
                    stopRecordTargetDelegate = requestNavigateFromRecordTopState,
                    backStackEntryDelegate = backStackEntryState,
                    notificationsIconDelegate = notificationIcon
                )
            },
            containerColor = Color.White
        ) {
            // MainScreenContent returns a function of the scaffold's padding values, which is
            // applied here to the scaffold's padding parameter.
            MainScreenContent(
                appState = appState,
                navController = appState.navController,
                singleBranch = singleBranch,
                branchAdditionalInfo = branchAdditionalInfo,
                branchBottomInfo = branchBottomInfo,
                showPromotionsOnBranchPage = showPromotionsOnBranchPage,
                showPromotionsOnMainPage = showPromotionsOnMainPage,
                bonusCard = bonusCard,
                profileNavigationModel = profileNavigationModel,
                context = context,
                userModel = userModel,
                scope = coroutineScope,
                confirmedRecordDateState = showCompleteRecordGoodDayState,
                selectUserModel = selectUserModel
            )(it)
        }
    }
}
