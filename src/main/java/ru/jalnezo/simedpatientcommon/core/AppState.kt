package ru.jalnezo.simedpatientcommon.core

import android.content.Context

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.navigation.hasRoute
import androidx.navigation.hierarchy

import kotlin.reflect.KClass

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationDialogViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel

@Composable
fun rememberAppState(
    navController: NavHostController = rememberNavController(),
    isNavigationBottomBar: Boolean
): AppState {
    // The cast throws unless the context is a ComponentActivity; the view models below are scoped
    // to that activity, so every screen in it gets the same instances.
    val context = LocalContext.current as ComponentActivity


    val userViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val profileModel: ProfileNavigationModel = viewModel(viewModelStoreOwner = context)
    val emrViewModel: EMRViewModel = viewModel(viewModelStoreOwner = context)
    val receptionViewModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = context)
    val notificationViewModel: NotificationsViewModel = viewModel(viewModelStoreOwner = context)
    val notificationDialogViewModel: NotificationDialogViewModel = viewModel(viewModelStoreOwner = context)

    // Keyed on nothing, so the database is looked up once while this stays in composition.
    val db = remember {
        val dataManager = ApplicationDataManager.getInstance(context)

        dataManager.getDatabase()
    }

    // Rebuilt only when navController changes; a later isNavigationBottomBar value is ignored
    // until then.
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
