/*
 * Shows the current user's contract in a modal bottom sheet and lets the user sign it or close it.
 * On entry it asks UserDataViewModel to load the contract, then renders its text and error flows
 * through UserConsentDialog. Signing takes the code held by PhoneConfirmationModel; the
 * asynchronous accept path opens PhoneConfirmDialog to obtain it. Both accept and cancel animate
 * the sheet closed before calling onCancel.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

@Composable
fun UserContractDialog(onCancel: () -> Unit) {
    val context = LocalContext.current
    val controller = LocalSoftwareKeyboardController.current

    // The cast is a precondition: it throws if the composition's context is not a
    // ComponentActivity. Both view models are therefore scoped to the activity and outlive this
    // sheet.
    val viewModelStoreOwner = LocalContext.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = viewModelStoreOwner)
    val confirmModel = viewModel<PhoneConfirmationModel>(viewModelStoreOwner = viewModelStoreOwner)

    val contract by userModel.currentUserContractText.collectAsState()
    val contractError by userModel.currentUserContractTextError.collectAsState()
    // Remembered so the phone dialog's visibility survives recomposition of this sheet.
    var showPhoneDialog by remember {
        mutableStateOf(false)
    }

    // The sheet body is 90% of the screen height in dp, rounded; for example, 800dp gives 720dp.
    val screenHeight : Int = (LocalConfiguration.current.screenHeightDp * 0.9f).roundToInt()
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    val coroutineScope = rememberCoroutineScope()
    // onCancel runs only after the hide coroutine's job completes, and it also runs if that job is
    // cancelled, so the caller learns of the close after the slide-out animation.
    val hide = {
        coroutineScope.launch { sheetState.hide() }.invokeOnCompletion {
            onCancel()
        }
    }

    // The setting is read once when the composable enters composition; recomposition does not read
    // it again.
    val rules = remember {
        SettingsManager.getBooleanOption(
            context,
            DataPathDefault.clinicIdLoadFromXml(context),
            SettingType.RequireScrollToBottomContractForSigning
        )
    }

    // The Unit key runs the contract request once per time the sheet enters composition. Leaving
    // composition hides the soft keyboard.
    DisposableEffect(Unit) {
        userModel.requestContractForCurrentUser()
        onDispose {
            controller?.hide()
        }
    }

    // The asyncAcceptAction callback below sets this flag; the dialog's onDismiss clears it.
    if (showPhoneDialog) {
        PhoneConfirmDialog(
            mode = PhoneConfirmDialogMode.SignDocument,
            onDismiss = {showPhoneDialog = false}
        )
    }

    ModalBottomSheet(
        onDismissRequest = {
            onCancel()
        },
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite),
        ) {

        Column(
            Modifier
                .fillMaxWidth()
                .height(screenHeight.dp)
                .padding(bottom = 15.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start

        ) {
            UserConsentDialog(
                document = contract,
                error = contractError,
                onAccept = {
                    confirmModel.code.value?.let {
                        userModel.signContractForCurrentUser(it)
                        hide()
                    }
                },
                onCancel = {
                    hide()
                },
                lowercaseTitle = rules,
                confirmModel = confirmModel,
                asyncAcceptAction = {
                    showPhoneDialog = true
                },
            )
        }
    }
}
