/*
 * Shows a bottom sheet that asks the user to confirm or sign the order documents before paying.
 * Both view models are scoped to the hosting activity, so their order document, error and
 * print-form state is shared with other screens that use the same activity. When document signing
 * is enabled, the accept action opens a phone confirmation dialog, and its success code goes to
 * setSignCode. Proceeding hides the sheet and then calls onDismiss(false), onPaymentStart and
 * showOrderPayment in that order. Closing or cancelling reports onDismiss(true).
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.api.requests.OrderPrintFormType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserConsentDialog

@Composable
fun PaymentDialog(onDismiss:(Boolean)->Unit, showOrderPayment:()->Unit, onPaymentStart:(()->Unit)? = null){
    // The cast of LocalContext to ComponentActivity throws if this composable is hosted in any
    // other kind of context.
    val userConsentModel = viewModel<UserConsentViewModel>(
        viewModelStoreOwner = LocalContext.current as ComponentActivity
    )
    val confirmModel = viewModel<PhoneConfirmationModel>(
        viewModelStoreOwner = LocalContext.current as ComponentActivity
    )


    // collectAsState makes the sheet recompose whenever the model emits a new document, error or
    // print form type.
    val orderDocument = userConsentModel.orderDocument.collectAsState()
    val newOrderError = userConsentModel.orderError.collectAsState()
    val printForm = userConsentModel.orderPrintFormType.collectAsState()



    var showPhoneConfirmationDialog by remember {
        mutableStateOf(false)
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val coroutineScope = rememberCoroutineScope()


    // Without signing, the user is told to sign at the reception desk. With signing, a
    // TovCheckPersonContract form adds the service contract to the specification and consent. Any
    // other form lists only the specification and consent.
    val message = if (!userConsentModel.useDocSigning) {
        "Оригинал договора нужно будет подписать и получить в регистратуре медицинского центра"
    } else {
        if (printForm.value == OrderPrintFormType.TovCheckPersonContract) {
            "Подпишите договор на оказание услуг, спецификацию и согласие на медицинское вмешательство"
        } else {
            "Подпишите спецификацию на оказываемые услуги и согласие на медицинское вмешательство"
        }
    }

    // The dialog is drawn on top of the sheet. This code resets the flag only in onDismiss, not in
    // onSuccess.
    if (showPhoneConfirmationDialog) {
        PhoneConfirmDialog(
            onDismiss = {
                showPhoneConfirmationDialog = false
            },
            onSuccess = {
                userConsentModel.setSignCode(it)
            },
            mode = PhoneConfirmDialogMode.SignDocument
        )
    }

    // This runs for system dismissals such as a swipe or an outside tap. It reports true, the same
    // value onCancel reports, and it does not call sheetState.hide.
    fun onCloseRequest() {
        onDismiss(true)
    }
    // Hides the sheet, then hands over to the order payment flow
    fun onProceed() {
        // hide suspends until the sheet finishes animating, so the payment callbacks run only
        // after the sheet is gone.
        coroutineScope.launch {
            sheetState.hide()
            onDismiss(false)
            onPaymentStart?.invoke()
            showOrderPayment()
        }
    }
    fun onCancel() {
        coroutineScope.launch {
            sheetState.hide()
            onDismiss(true)
        }
    }

    // Passed as asyncAcceptAction, so the sign button can start phone confirmation instead of
    // calling onProceed directly.
    fun onRequestPhoneConfirmation(){
        showPhoneConfirmationDialog = true
    }

    ModalBottomSheet(
        onDismissRequest = ::onCloseRequest,
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite),
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight(0.9f)
                .fillMaxWidth()
                .background(Color.White)
                .padding(bottom = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Signing mode sets the button label to "Подписать" and turns on the async accept
            // action. lowercaseTitle is true only when scrolling to the bottom is required and
            // signing is also on.
            UserConsentDialog(
                document = orderDocument.value,
                error = newOrderError.value,
                onAccept = ::onProceed,
                onCancel = ::onCancel,
                title = message,
                lowercaseTitle = userConsentModel.requireScrollToBottom && userConsentModel.useDocSigning,
                acceptButton = if (!userConsentModel.useDocSigning){  "Подтвердить" }else{  "Подписать"},
                useAsyncAcceptAction = userConsentModel.useDocSigning,
                asyncAcceptAction = ::onRequestPhoneConfirmation,
                confirmModel = confirmModel
            )
        }
    }
}
