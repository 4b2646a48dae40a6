/*
 * Renders the registration screen, where a user enters a ten-digit phone number and requests a
 * confirmation code. The typed digits live in local state and are checked when the user taps the
 * button or presses keyboard Done; a valid number opens PhoneConfirmDialog. Progress and cooldown
 * come from the activity-scoped PhoneConfirmationModel: its confirmed flag triggers onSuccess, and
 * its blocked-seconds counter stops new requests. A broadcast receiver, registered while the
 * screen is in composition, refreshes the validation-mode setting that picks the button label.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun PhoneRegistration(
	onSuccess: () -> Unit
) {

	val activity = LocalContext.current as ComponentActivity
	// The model is scoped to the activity, not to this composable, so callers that pass the
	// activity as owner get the same instance, and it survives recomposition.
	val pcm = viewModel<PhoneConfirmationModel>(activity)
	val phoneConfirmed by pcm.isPhoneConfirmed.collectAsState()
	val requestBlockedSecs by pcm.requestBlockedSecs.collectAsState()
	// The number is taken from the model only on first composition, so later changes to pcm.phone
	// never overwrite what the user typed.
	var phone by remember { mutableStateOf(pcm.phone.value?:"") }
	var phoneValid by remember { mutableStateOf(true) }
	var showPhoneConfirmDialog by remember { mutableStateOf(false) }
	// The mode is read once here, with a fallback of 1. After that only the settings receiver
	// updates it, and a value of 2 switches the button label.
	val phoneValidationMode = remember { mutableIntStateOf(SettingsManager.getIntOption(activity, SettingType.PhoneValidationMode, 1)) }

	// The lambda is remembered without keys, so one instance is kept. It still sees current values
	// because phoneValid and showPhoneConfirmDialog are state-backed delegates.
	val validatePhone: (phone: String) -> Unit = remember {{ p->

		if (p.length == 10 && p.all { it.isDigit() }) {
			phoneValid = true
			showPhoneConfirmDialog = true
		} else {
			phoneValid = false
			// Toasts must be shown from the main thread; runOnUiThread runs the block at once when
			// it is already on that thread.
			activity.runOnUiThread {
				Toast.makeText(
					activity,
					"Проверьте корректность номера телефона",
					Toast.LENGTH_LONG
				).show()
			}
		}
	}}

	// The receiver holds the same MutableIntState as phoneValidationMode, so a broadcast writes
	// straight into composition state and recomposes the button.
	val settingsUpdatesReceiver = remember {SettingsUpdatesReceiver(phoneValidationMode)}

	// Keyed on Unit, the receiver registers once each time the screen enters composition, and the
	// returned ReceiverUnregister removes it when the screen leaves. RECEIVER_NOT_EXPORTED means
	// broadcasts from other apps are not delivered to it.
	DisposableEffect(Unit) {
		ContextCompat.registerReceiver(
			activity,
			settingsUpdatesReceiver,
			IntentFilter("ru.jalnezo.SETTINGS_UPDATED_BROADCAST"),
			ContextCompat.RECEIVER_NOT_EXPORTED
		)

		ReceiverUnregister(activity, settingsUpdatesReceiver)
	}

	// Completion is driven by the model's flag rather than by the dialog's callback, which is why
	// the dialog's onSuccess below is empty.
	LaunchedEffect(phoneConfirmed) {
		if(phoneConfirmed)
			onSuccess()
	}

	if(showPhoneConfirmDialog){
		PhoneConfirmDialog(
			onDismiss = { showPhoneConfirmDialog = false },
			onSuccess = {},
			phone = phone,
			mode = PhoneConfirmDialogMode.ConfirmPhone
		)
	}

	Column (
		modifier =  Modifier
			.background(Color.White)
			.padding(top = 20.dp),
		horizontalAlignment = Alignment.CenterHorizontally
	){
		Image(
			painter = painterResource(R.drawable.logo),
			contentDescription = null,
			modifier = Modifier.size(150.dp)
		)

		Text(
			text="Регистрация",
			modifier = Modifier
				.padding(top = 20.dp),
			fontSize = 24.sp
		)

		Column (
			modifier = Modifier
				.padding(horizontal = 0.dp, vertical = 20.dp)
				.width(300.dp),
			verticalArrangement = Arrangement.spacedBy(5.dp),
			horizontalAlignment = Alignment.Start
		){
			SecondaryText(text= "Номер телефона:")

			//Phone
			PhoneInput(
				phone,
				{
					// Editing clears the error state at once, so the field stops showing red
					// before the next validation.
					phone = it
					phoneValid = true
				},
				{ if (requestBlockedSecs <= 0) validatePhone(phone) },
				!phoneValid
			)
		}

		//Button
		PrimaryButtonSmall(
			text = if(phoneValidationMode.intValue == 2) "Запросить проверочный код" else "Получить код в СМС",
			enabled = requestBlockedSecs <= 0,
			onClick = {validatePhone(phone)}
		)

		//Message
		if(requestBlockedSecs > 0) {
			// This message appears only during the cooldown; for example, a value of 30 shows a
			// 30-second wait. The button above and keyboard Done are both blocked for the same
			// span.
			SecondaryText(
				text = "Отправка следующего кода возможна через $requestBlockedSecs сек.",
				modifier = Modifier.padding(horizontal = 10.dp, vertical = 20.dp),
				textAlign = TextAlign.Center
			)
		}

		Spacer(modifier = Modifier.weight(0.9f))
		
		//ссылочка
		ClickableText(
			text="Политика конфиденциальности",
			modifier = Modifier
				.height(48.dp)
				.wrapContentHeight(),
			textDecoration = TextDecoration.Underline,
			fontSize = 13.sp
		) {
			// ACTION_VIEW with the policy URL hands the link to whichever app on the device
			// handles that URI.
			val i = Intent(Intent.ACTION_VIEW)
			i.data = Uri.parse(activity.getString(R.string.privacyPolicy_url))
			activity.startActivity(i)
		}
	}
}

/**
 * For example, pasting 8 (916) 123-45-67 filters to 89161234567, which has eleven digits and
 * starts with 8, so the prefix is dropped and the stored value is 9161234567.
 */
@Composable
private fun PhoneInput(
	value: String,
	onValueChanged:(String) -> Unit,
	onDone: ()->Unit,
	error: Boolean = false
){
	// Formatting is visual only: the pattern has ten # slots, one for each stored digit, and the
	// +7 ( prefix is never part of the value passed to onValueChanged.
	val mask = MaskVisualTransformation("###) ###-##-##", "+7 (", true)

	val keyboardOptions = KeyboardOptions(
		keyboardType = KeyboardType.Phone,
		imeAction = ImeAction.Done
	)

	// Keyboard Done forwards to onDone, where the caller decides whether a request is allowed
	// right now.
	val keyboardActions = KeyboardActions(
		onDone = {onDone()}
	)

	// Input keeps only digits; eleven digits, such as a pasted number, lose a leading 7 or 8 country
	// prefix, and the rest is cut to its first ten digits.
	TextEdit(
		value=value,
		onValueChange = remember(onValueChanged) {{ txt ->
			txt.filter { it.isDigit() }
				.let { d -> if (d.length == 11 && (d[0] == '7' || d[0] == '8')) d.drop(1) else d }.take(10)
				.apply {onValueChanged(this)}
		}},
		visualTransformation = mask,
		isError = error,
		keyboardOptions = keyboardOptions,
		keyboardActions = keyboardActions
	)
}
