/*
 * Shows a bottom-anchored dialog where the user enters a four-digit confirmation code for one of
 * several phone confirmation flows. PhoneConfirmDialog gets a PhoneConfirmationModel scoped to the
 * activity and asks it to send a code for the chosen mode. It keeps the typed code in local state
 * and passes it down through ConfirmDialogContent to CodeEdit, which sends each edit back up
 * through onValueChange. A complete code is submitted automatically, unless the model supplied it
 * on the first attempt, in which case the Continue button submits. Errors clear the code, success
 * dismisses the dialog, and leaving composition resets the model.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
private fun CodeEdit(
    digits: Int = 4,
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    val windowInfo = LocalWindowInfo.current

    // Focus is requested each time the window gains focus, so the field takes input once the
    // dialog window appears and again when the user returns to it.
    LaunchedEffect(windowInfo) {
        snapshotFlow { windowInfo.isWindowFocused }.collect { isWindowFocused ->
            if (isWindowFocused) {
                focusRequester.requestFocus()
            }
        }
    }
    // This is rebuilt from value on every recomposition with the cursor at the end, so a cursor or
    // selection the user moves elsewhere is not kept.
    val rememberValue = TextFieldValue(value, TextRange(value.length))
    val keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.NumberPassword,
        imeAction = ImeAction.Done
    )
    // Done submits only at exactly four characters, whatever digits is set to; the default Done
    // action runs in both cases.
    val keyboardActions = KeyboardActions(
        onDone = {
            if (value.length == 4)
                onSubmit()
            defaultKeyboardAction(ImeAction.Done)
        })

    // An edit longer than digits is dropped whole rather than cut down, so pasting "12345" with
    // digits = 4 changes nothing. Non-digits are stripped from accepted edits, so "1a2" becomes
    // "12".
    BasicTextField(
        value = rememberValue,
        onValueChange = { if (it.text.length <=digits) onValueChange(it.text.filter{ c -> c.isDigit() }) },
        modifier = Modifier
            .focusRequester(focusRequester)
            .semantics { contentDescription = "Введите код из смс-сообщения" },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        decorationBox = { _ ->
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(15.dp)
            ) {
                (0 until digits).forEach {
                    // Slots beyond the entered text show an empty string.
                    val valueChar = if (it >= value.length) ""
                    else value[it].toString()
                    // The highlighted slot is the next one to fill, and it stays on the last slot
                    // once all are filled. For example, "12" highlights slot 2 (counting from 0)
                    // and "1234" highlights slot 3.
                    val isActive =
                        if (value.length == digits && it == digits - 1) true
                        else it == value.length
                    // The active slot gets a thicker underline in the primary colour and slightly
                    // tighter spacing above it.
                    val height = if (isActive) 3.dp else 1.dp
                    Column(
                        verticalArrangement = Arrangement.spacedBy(if (isActive) 5.dp else 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(text = valueChar, fontSize = 30.sp)
                        Box(
                            modifier = Modifier
                                .width(50.dp)
                                .height(height)
                                .background(if (isActive) colorResource(id = R.color.colorPrimary) else Color.Black)
                        )
                    }
                }
            }
        })
}

@Composable
fun ConfirmDialogContent(
    smsMode: Boolean,
    serverCode: String?,
    code: String,
    onCodeChanged: (String) -> Unit,
    error: String?,
    onSubmit: () -> Unit
) {
    // This mirrors error as 0 or 1 so the error text can be faded instead of removed.
    var errorOpacity by remember { mutableStateOf(0f) }

    LaunchedEffect(error) {
        errorOpacity = if (error == null) 0f else 1f
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 7.dp, vertical = 15.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.width(170.dp),
            contentScale = ContentScale.FillWidth
        )
        // The prompt depends on the model's delivery mode: an SMS code, or a code spoken in an
        // incoming call.
        Text(
            if (smsMode) "Укажите код из смс-сообщения"
            else "Ожидайте входящего телефонного звонка, в котором Вам будет сообщен проверочный код",
            fontSize = if (smsMode) 23.sp else 20.sp,
            textAlign = TextAlign.Center
        )
        CodeEdit(
            value = code,
            onValueChange = onCodeChanged,
            onSubmit = onSubmit
        )
        // When a server code is present, the error slides in and out and a Continue button submits
        // manually once four characters exist. Otherwise the error keeps its space and only its
        // opacity changes.
        if (serverCode != null) {
            AnimatedVisibility(visible = error != null) {
                PrimaryTextError(error ?: "")
            }
            PrimaryButton(
                "Продолжить",
                enabled = code.length == 4,
                onClick = onSubmit
            )
        } else {
            // ошибка всегда на месте, её видимость задаётся прозрачностью
            Crossfade(targetState = errorOpacity, label = "") { opacity ->
                PrimaryTextError(
                    error ?: "",
                    Modifier.alpha(opacity),
                    TextAlign.Center
                )
            }
        }
    }
}

@Composable
fun PhoneConfirmDialog(
    onDismiss: () -> Unit,
    onSuccess: (String) -> Unit = {},
    phone: String? = null,
    mode: PhoneConfirmDialogMode
) {
    // The cast requires the dialog to be hosted directly by a ComponentActivity. Any other context
    // fails here with a ClassCastException.
    val activity = LocalContext.current as ComponentActivity

    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Scoping to the activity means this model instance is shared with any other caller that
    // requests it from the same activity.
    val model = viewModel<PhoneConfirmationModel>(viewModelStoreOwner = activity)

    var code by remember { mutableStateOf("") }
    val error by model.codeError.collectAsState()
    val serverCode by model.code.collectAsState()
    val isSuccess by model.isSuccess.collectAsState()
    var isRetry by remember { mutableStateOf(false) }

    // For ResetPassword and ConfirmPhone with a null phone, nothing is sent. Any other mode does
    // nothing.
    val onSubmit: () -> Unit = {
        when (mode) {
            PhoneConfirmDialogMode.SignDocument -> model.confirmSignDocument(code)
            PhoneConfirmDialogMode.DeleteUser -> model.confirmDeleteProfile(code)
            PhoneConfirmDialogMode.ResetPassword -> phone?.let { mb -> model.confirmResetPassword(mb, code) }
            PhoneConfirmDialogMode.ConfirmPhone -> phone?.let { mb -> model.confirmRegisterPhone(mb, code) }
            else -> {}
        }
    }

    // The code request is sent once for each distinct mode. Recompositions with the same mode do
    // not send it again.
    LaunchedEffect(mode) {
        when (mode) {
            PhoneConfirmDialogMode.SignDocument -> model.requestSignDocument()
            PhoneConfirmDialogMode.DeleteUser -> model.requestDeleteProfile()
            PhoneConfirmDialogMode.ResetPassword -> phone?.let { mb -> model.requestResetPassword(mb) }
            PhoneConfirmDialogMode.ConfirmPhone -> phone?.let { mb -> model.requestRegisterPhone(mb) }
            else -> {}
        }
    }

    // A code returned by the model is copied into the field, which also triggers the code effect
    // below.
    LaunchedEffect(serverCode) {
        serverCode?.let {
            code = it
        }
    }

    // A four-character code is auto-submitted when there is no server code or after an error. On
    // the first try with a server code, the user must press Continue. Typing anything while an
    // error is shown clears the error.
    LaunchedEffect(code) {
        if (code.length == 4 && (serverCode == null || isRetry)) {
            onSubmit()
        } else if (code.isNotEmpty() && error != null) {
            model.clearError()
        }
    }

    // An error empties the field and arms retry, so the next complete code is submitted
    // automatically even when the model supplied one.
    LaunchedEffect(error) {
        if (error != null) {
            code = ""
            isRetry = true
        }
    }

    // The code is passed to onSuccess before onDismiss, while it is still in local state.
    LaunchedEffect(isSuccess) {
        if (isSuccess) {
            keyboardController?.hide()
            onSuccess(code)
            onDismiss()
        }
    }

    // This runs when the dialog leaves composition, whether after success or a dismiss. The shared
    // model is reset so the next dialog starts without the old code, error or success state.
    DisposableEffect(Unit) {
        onDispose {
            model.reset()
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    }

    Dialog(
        onDismissRequest = {
            keyboardController?.hide()
            onDismiss()
        },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The Dialog's content view sits inside a DialogWindowProvider, whose window is pinned to
        // the bottom of the screen. This runs on every recomposition of the dialog content.
        val dialogWindowProvider = LocalView.current.parent as DialogWindowProvider
        dialogWindowProvider.window.setGravity(Gravity.BOTTOM)

        Card(modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = if (serverCode == null) 30.dp else 15.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = colorResource(id = R.color.colorWhite))
        ) {
            // isSMSMode() is read when this content composes. A change is only seen when something
            // else causes recomposition.
            ConfirmDialogContent(
                smsMode = model.isSMSMode(),
                serverCode = serverCode,
                code = code,
                onCodeChanged = { code = it },
                error = error,
                onSubmit = onSubmit
            )
        }
    }
}
