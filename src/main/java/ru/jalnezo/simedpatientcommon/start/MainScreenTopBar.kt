/*
 * Builds the main screen's top app bar with a fixed title, a menu button and a notifications
 * button, all driven by state passed in by the caller. The menu button toggles the navigation
 * drawer while the view model allows it; otherwise it shows the view model's lock message as a
 * toast. The notifications button either stores NOTIFICATIONS as a pending target while a record
 * awaits confirmation, or navigates to notifications if the user is not already there. The bar
 * reads and writes only the states and objects passed in as parameters.
 */
package ru.jalnezo.simedpatientcommon.start

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsRoute
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotifications

@Composable
internal fun MainScreenTopBar(
    appStateViewModel: AppStateViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    context: ComponentActivity,
    navController: NavHostController,
    recordInProcessDelegate: MutableState<Boolean>,
    userShouldConfirmRecordDelegate: State<Boolean>,
    stopRecordTargetDelegate: MutableState<TopLevelDestination?>,
    backStackEntryDelegate: State<NavBackStackEntry?>,
    notificationsIconDelegate: MutableIntState,
) {
    TopAppBar(
        title = { Text(text = "simED") },
        navigationIcon = {
            IconButton(
                onClick = {
                    if (appStateViewModel.navMenuEnabled.value) {
                        // Opening and closing the drawer are suspend calls that animate, so they
                        // run in a coroutine on the caller's scope rather than inside the click
                        // handler.
                        scope.launch {
                            if (drawerState.isClosed) drawerState.open() else drawerState.close()
                        }
                    } else {
                        // While the menu is locked, a null message makes the tap do nothing.
                        appStateViewModel.navLockMessage.value?.let { msg ->
                            context.runOnUiThread {
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                },
            ) {
                Icon(Icons.Filled.Menu, contentDescription = null)
            }
        },
        actions = {
            IconButton(
                onClick = {
                    // A record awaiting confirmation: remember the target instead of leaving the screen
                    if (recordInProcessDelegate.value && userShouldConfirmRecordDelegate.value) {
                        // Nothing navigates here; the request is only stored in
                        // stopRecordTargetDelegate, and the current screen stays shown.
                        stopRecordTargetDelegate.value = TopLevelDestination.NOTIFICATIONS
                    } else if (backStackEntryDelegate.value?.destination?.let { destination ->
                            destination.isRouteInHierarchy(NotificationsRoute::class)
                        } == false
                    ) {
                        // Navigation happens only when the comparison is exactly false: a null
                        // back stack entry or destination yields null, so the tap is ignored, and
                        // a destination already inside the notifications hierarchy yields true, so
                        // no second copy is pushed.
                        navController.navigateToNotifications(false)
                    }
                },
            ) {
                // The drawable id is read from an int state, so writing a new id to
                // notificationsIconDelegate swaps the icon on the next recomposition.
                Image(
                    painter = painterResource(id = notificationsIconDelegate.intValue),
                    contentDescription = null,
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = colorResource(R.color.colorBackgroundGray),
        ),
    )
}
