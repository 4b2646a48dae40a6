/*
 * Fills the navigation drawer column: it draws the supplied header, then builds one menu item for
 * each top-level destination, marked selected when the current destination lies within that
 * destination's route hierarchy.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.AppState
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination

@OptIn(ExperimentalMaterial3Api::class)
@Suppress("FunctionName")
@Composable
internal fun ColumnScope.MainScreenDrawerContent(
    navDrawerHeader: @Composable () -> Unit,
    appState: AppState,
    scope: CoroutineScope,
    recordInProcess: MutableState<Boolean>,
    userShouldConfirmRecord: State<Boolean>,
    stopRecordTarget: MutableState<TopLevelDestination?>,
    drawerState: DrawerState
) {
    navDrawerHeader()
    val menuItems = appState.topLevelDestinations.map {
        val selected = appState.getCurrentDestination().isRouteInHierarchy(it.route)
        NavigationMenuItem(
            it.titleId,
            it.iconId,
            selected,
            {
                // While a record is in progress and needs confirmation, navigation is withheld and
                // the chosen destination is stored in stopRecordTarget instead.
                if (recordInProcess.value && userShouldConfirmRecord.value) {
                    stopRecordTarget.value = it
                } else {
                    appState.navigateToTopLevelDestination(it)
                }
                // The drawer closes in both branches; close is a suspend call, so it is launched
                // in the caller's scope.
                scope.launch { drawerState.close() }
            }
        )
    }
}
