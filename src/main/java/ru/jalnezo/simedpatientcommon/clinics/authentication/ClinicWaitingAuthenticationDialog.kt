/*
 * Shows a bottom sheet while a clinic authorization request for one patient is pending, and closes
 * it on success, on error or when the user restarts or removes the profile. Both view models are
 * scoped to the hosting activity, so their state outlives this composable. While the screen is
 * started, a broadcast receiver asks the auth model to update whenever a result for this patient
 * arrives. The auth, error and GUID flows drive effects that start the checker service or hide the
 * sheet before calling onDismiss.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.LaunchedEffect

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClinicWaitingAuthenticationDialog(clinicId: Int,
                                      patientId: Int,
                                      onDismiss: () -> Unit,
                                      navigateToAddProfile: () -> Unit, ) {
    // The cast requires a ComponentActivity host, which serves as view model owner, receiver
    // context and runOnUiThread target.
    val context = LocalContext.current as ComponentActivity
    val scope = rememberCoroutineScope()
    val onDismissState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val authModel = viewModel<ClinicAuthViewModel>(context)
    val userModel = viewModel<UserDataViewModel>(context)

    val authState = authModel.auth.collectAsState()
    val error = authModel.error.collectAsState()
    val authGUID = authModel.actionGUID.collectAsState()

    // The remembered lambda keeps the clinicId and patientId of the first composition, even if the
    // parameters later change.
    val removeUser = remember {
        {
            userModel.removeUserAndAuthorization(clinicId, patientId)
        }
    }

    val authReceiver =
        remember {
            // Remembered so that the same instance is registered on start and unregistered on
            // stop.
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    authModel.update(clinicId, patientId)
                }
            }
        }

    // The action ends in patientId, so only this patient's broadcasts match. Keyed on both ids, so
    // changing either unregisters, resets and re-registers. It also reruns on every lifecycle
    // start, repeating start and update.
    LifecycleStartEffect(clinicId, patientId) {
        // 4 = ContextCompat.RECEIVER_NOT_EXPORTED
        ContextCompat.registerReceiver(
            context,
            authReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR$patientId"),
            4
        )

        authModel.start(clinicId, patientId)
        authModel.update(clinicId, patientId)

        onStopOrDispose {
            context.unregisterReceiver(authReceiver)
            authModel.reset()
        }
    }

    // Runs on first composition and on every new GUID. A null result from ServiceIsStarted counts
    // as not started.
    LaunchedEffect(authGUID.value) {
        if(ServiceHelper.ServiceIsStarted(context, AuthorizationCheckerService::class.java) != true){
            ServiceHelper.StartService(context, AuthorizationCheckerService::class.java, null)
        }
    }

    // A null error does nothing. hide suspends until the sheet animation ends, so onDismiss runs
    // after the sheet is gone.
    LaunchedEffect(error.value) {
        if(error.value != null) {
            context.runOnUiThread {
                Toast.makeText(
                    context,
                    "Не удалось отправить запрос на авторизацию. Зайдите в приложение позднее",
                    Toast.LENGTH_LONG
                ).show()
            }
            onDismissState.hide()
            onDismiss()
        }
    }

    // Keyed on isSuccess, so only changes of that flag retrigger. On true the sheet stays visible
    // for 1500 ms. Leaving composition during the delay cancels it.
    LaunchedEffect(authState.value?.isSuccess) {
        if(authState.value?.isSuccess == true) {
            delay(1500)
            onDismissState.hide()
            onDismiss()
        }
    }

    // Swipe or outside tap calls onDismiss directly, without the explicit hide used elsewhere.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = onDismissState,
        containerColor = colorResource(R.color.colorWhite)
    ) {
        // Restart stops the checker service before hiding. Both callbacks hide first, then remove
        // the user; only restart navigates to profile creation before dismissing.
        ClinicWaitingAuthInfo(clinicId = clinicId,
            patientId = patientId,
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 0.dp)
                .fillMaxWidth(),
            onAuthRestart = {
                ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
                scope.launch {
                    onDismissState.hide()
                    removeUser()
                    navigateToAddProfile()
                    onDismiss()
                }
            },
            onUserRemove = {
                scope.launch {
                    onDismissState.hide()
                    removeUser()
                    onDismiss()
                }
            })

        // Above Android Q the bottom gap is 40 dp; on Q and below it is 65 dp.
        Spacer(modifier = Modifier
            .height(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 40.dp else 65.dp))

        Spacer(Modifier.navigationBarsPadding())
    }
}
