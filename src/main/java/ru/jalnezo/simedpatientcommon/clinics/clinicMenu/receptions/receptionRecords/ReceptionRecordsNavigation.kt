/*
 * Registers and opens the reception records destination in a Compose navigation graph. Navigation
 * builds a typed route carrying the clinic id, and the destination decodes that route and passes
 * its ids and mode to ReceptionRecordsPage, keeping the mode and a dialog flag as local state that
 * the page's callbacks change.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * The clinic id is loaded through DataPathDefault on each call rather than taken from the caller.
 */
fun NavController.navigateToReceptionRecords(navOptions: NavOptions){
    navigate(
        route = ReceptionRecordsRoute(
            clinicId = DataPathDefault.clinicIdLoadFromXml(context)
        ),
        navOptions = navOptions
    )
}

fun NavGraphBuilder.ReceptionRecordsScreen(
    navigateToRecord: () -> Unit
){
    composable<ReceptionRecordsRoute> { navBackStackEntry ->
        val receptionRecordsRoute: ReceptionRecordsRoute = navBackStackEntry.toRoute()
        // Seeded from the route but kept in remembered state, so navigateToListFragment can switch
        // the page to list mode without a new navigation.
        var singleRecordMode by remember{mutableStateOf(receptionRecordsRoute.singleRecordMode)}
        var showInstallAppForOnlineReceptionDialog by remember{mutableStateOf(false)}

        ExitAppBackHandler()

        // The page sets this flag through onInstallAppForOnlineReception, and dismissing the
        // dialog clears it.
        if(showInstallAppForOnlineReceptionDialog) InstallAppForOnlineReceptionDialog(
            onDismiss = {showInstallAppForOnlineReceptionDialog = false}
        )

        ReceptionRecordsPage(
            mClinicId = receptionRecordsRoute.clinicId,
            mBranchId = receptionRecordsRoute.branchId,
            singleRecordMode = singleRecordMode,
            startReceptionRecordFragment = NextFragment{ navigateToRecord() },
            onInstallAppForOnlineReception = {showInstallAppForOnlineReceptionDialog = true},
            navigateToListFragment = {singleRecordMode = false}
        )
    }
}
