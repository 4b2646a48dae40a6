/*
 * Shows the waiting screen while a patient's clinic authorization is pending, and moves on once
 * the result reports success. It registers a broadcast receiver for this patient that asks
 * ClinicAuthViewModel to refresh. It starts AuthorizationCheckerService whenever it is not
 * running. Success is checked when the auth value changes and again on resume. The two restart
 * actions stop the service and delete local data before handing control back.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper

@Composable
fun ClinicWaitingAuthenticationPage(
    clinicId: Int,
    patientId: Int,
    onDone: () -> Unit,
    onAuthRestart: () -> Unit,
    onFullRestart: () -> Unit
) {
    // The cast fails if the host is not a ComponentActivity. The activity serves as the
    // ViewModelStoreOwner, so the view model is activity-scoped.
    val context = LocalContext.current as ComponentActivity

    val authWaitViewModel: ClinicAuthViewModel = viewModel(viewModelStoreOwner = context)
    val authentication = authWaitViewModel.auth.collectAsState()
    val actionGUID = authWaitViewModel.actionGUID.collectAsState()

    // remember keeps one receiver instance across recompositions, so onDispose unregisters the
    // same object that was registered.
    val updatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                authWaitViewModel.update(clinicId, patientId)
            }
        }
    }

    // При возврате на экран повторно проверяем результат авторизации.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (authentication.value?.isSuccess == true) {
            onDone()
        }
    }

    DisposableEffect(Unit) {
        // The action name ends with patientId, so only broadcasts for this patient trigger update.
        ContextCompat.registerReceiver(
            context,
            updatesReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR$patientId"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // The receiver is registered before start, so a broadcast sent after start is not lost.
        authWaitViewModel.start(clinicId, patientId)
        // An immediate update reads the current state instead of waiting for the first broadcast.
        authWaitViewModel.update(clinicId, patientId)

        onDispose {
            context.unregisterReceiver(updatesReceiver)
            // reset clears the view model so that re-entering the screen starts from a fresh
            // state.
            authWaitViewModel.reset()
        }
    }

    // This runs on first composition and again on each new actionGUID, restarting the checker
    // service if it has stopped.
    LaunchedEffect(actionGUID.value) {
        val serviceIsStarted = ServiceHelper.ServiceIsStarted(context, AuthorizationCheckerService::class.java)
        if (!serviceIsStarted) {
            ServiceHelper.StartService(context, AuthorizationCheckerService::class.java, null)
        }
    }

    // The effect is keyed on isSuccess, so it fires when the value flips. A null auth gives a null
    // key and no call.
    LaunchedEffect(authentication.value?.isSuccess) {
        if (authentication.value?.isSuccess == true) {
            onDone()
        }
    }

    ClinicWaitingAuthInfo(
        clinicId = clinicId,
        patientId = patientId,
        onAuthRestart = {
            ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
            removeProfile(clinicId, context)
            onAuthRestart()
        },
        onUserRemove = {
            ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
            removeUserAndPhone(clinicId, context)
            onFullRestart()
        },
        dialogMode = false
    )
}

/**
 * Deletes the current user's data, not the data for the patientId argument. Returns that user, or
 * null if there is none.
 */
private fun removeProfile(clinicId: Int, context: Context) : UserDataModel? {
    val dbHelper = ApplicationDataManager.getInstance(context).database
    val user = dbHelper.currentUser
    if (user != null) {
        dbHelper.DeletePatientData(user.PatientId)
        dbHelper.DeleteAuthenticationInformation(clinicId, user.PatientId)
    }
    return user
}

/**
 * App data is cleared only when a user existed.
 */
private fun removeUserAndPhone(clinicId: Int, context: Context) {
    val user = removeProfile(clinicId, context)
    if (user != null) {
        ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
        val instance = ApplicationDataManager.getInstance(context)
        instance.remove(context)
    }
}
