/*
 * Shows the password step of sign-in: the user types the account password, and the page exchanges
 * the phone and password for a token. It then hands the login data to onSuccess. Phone and
 * password come from a PhoneConfirmationModel scoped to the activity, so this page shares them
 * with the other confirmation pages. The "Дальше" click builds the username, calls the token
 * service in a coroutine, saves the token and reports success, or shows a toast on failure. The
 * reset path goes through a confirmation dialog and then PhoneConfirmDialog. The model's
 * isPasswordSent flow drives the "password sent" toast.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.LogoutDialog
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * onSuccess gets a map with the keys token, username, password and phone. onNavigateBack runs
 * after a system back press has cleared the model. Leaving onLogout null hides the exit button and
 * its dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasswordPage(
    onSuccess: (loginData: Map<String, String>) -> Unit,
    onNavigateBack: () -> Unit,
    onLogout: (() -> Unit)? = null,
) {

    // Local helper for the reset warning text; trimIndent strips the shared leading indentation so
    // each of the three lines starts at the left edge.
    fun trimIndent(phone: String?) = """
                Для подтверждения сброса пароля на телефон +7$phone будет отправлен СМС код.
                После сброса пароля для работы приложения на других устройствах потребуется ввести новый пароль.
                Вы уверены, что хотите сбросить пароль?
            """.trimIndent()


    // The cast requires the composition's context to be a ComponentActivity, otherwise it throws
    // ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    // Passing the activity as owner ties the model to the activity's ViewModelStore rather than to
    // this composable, so its flows outlive this page.
    val phoneConfirmationModel: PhoneConfirmationModel =
        viewModel(activity)
    val phone = phoneConfirmationModel.phone.collectAsState()
    val passwordFromModel = phoneConfirmationModel.password.collectAsState()
    // Keyed on the model's password, so a new value there, for example after a reset, replaces
    // what the user typed; a null becomes an empty field.
    var password by remember(passwordFromModel.value) { mutableStateOf(passwordFromModel.value ?: "") }
    var progress by remember { mutableStateOf(false) }
    // Becomes true only after a token is received; it locks the button and decides whether leaving
    // the page clears the model.
    var isLoggedIn by remember { mutableStateOf(false) }

    // resetPassword shows the confirmation, resetPasswordDialog the SMS dialog, and logout the
    // exit dialog.
    var resetPassword by remember { mutableStateOf(false) }
    var resetPasswordDialog by remember { mutableStateOf(false) }
    var logout by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }


    // A back press wipes everything including the phone (keepPhone = false), whereas leaving after
    // a login calls resetAll with its default arguments.
    BackHandler {
        phoneConfirmationModel.resetAll(keepPhone = false)
        onNavigateBack()
    }

    //отображаем сообщение об отправке пароля по СМС
    LaunchedEffect(Unit) {
        // Collection lasts while the page is composed; each true emission shows the toast and
        // false is ignored.
        phoneConfirmationModel.isPasswordSent.collectLatest {
            if (it) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "Пароль отправлен в СМС", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Focus is requested after a 250 ms wait and only when the model holds no password, so a
    // prefilled field stays unfocused.
    LaunchedEffect(Unit) {
        // ставим фокус в поле пароля, если пароль ещё не задан
        delay(250)
        if (passwordFromModel.value.isNullOrEmpty()) {
            focusRequester.requestFocus()
        }
    }

    // State is cleared only after a successful login, so a failed or abandoned attempt keeps the
    // model's phone and password.
    DisposableEffect(Unit) {
        // сбрасываем значения раз мы оттуда ушли
        onDispose {
            if (isLoggedIn) {
                phoneConfirmationModel.resetAll()
            }
        }
    }

    // Accepting closes this dialog and opens the phone confirmation in the same step, so only one
    // of the two is shown at a time.
    if (resetPassword) {
        ConfirmationDialog(
            title = "Сброс пароля",
            message = trimIndent(phone.value),
            onAccept = {
                resetPassword = false
                resetPasswordDialog = true
            },
            onDismiss = { resetPassword = false })
    }

    if (logout) {
        LogoutDialog(
            onDismiss = {
                logout = false
            },
            onAccept = {
                logout = false
                onLogout?.invoke()
            },
        )
    }
    // Dismissing only hides the dialog; whatever it does with the phone happens inside
    // PhoneConfirmDialog.
    if (resetPasswordDialog) {
        PhoneConfirmDialog(
            mode = PhoneConfirmDialogMode.ResetPassword,
            phone = phone.value,
            onDismiss = { resetPasswordDialog = false }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(top = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        Image(
            painter = painterResource(id = R.drawable.logo),
            modifier = Modifier.size(150.dp),
            contentDescription = null
        )

        Text(
            "Введите пароль от Вашей учетной записи.",
            modifier = Modifier.padding(vertical = 20.dp),
            color = colorResource(R.color.colorTextSecondary),
            textAlign = TextAlign.Center
        )

        Text("Пароль:", fontWeight = FontWeight.Bold)
        TextEdit(
            value = password,
            onValueChange = {
                password = it
            },
            modifier = Modifier
                .width(200.dp)
                .padding(top = 5.dp)
                .focusRequester(focusRequester),
            textAlign = TextAlign.Center
        )


        // Disabled while a request is running and after success, so one tap cannot start a second
        // token request.
        PrimaryButtonSmall(
            text = "Дальше",
            enabled = !progress && !isLoggedIn,
            onClick = {
                if (password.isBlank()) {
                    // A blank password stops here with a toast; an empty phone on the next line
                    // stops without any message.
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Не задан пароль", Toast.LENGTH_LONG)
                            .show()
                    }
                    return@PrimaryButtonSmall
                }
                if (phone.value.isNullOrEmpty()) return@PrimaryButtonSmall

                progress = true
                // пытаемся залогиниться с полученным паролем
                val prefix = TokenPhonePrefixPreferences(activity).setPhonePrefix()
                val userid = phone.value!!
                // логин — телефон, при заданном префиксе дополняется "@префикс"
                val username = userid + if (prefix!!.isEmpty()) "" else "@$prefix"
                val userPassword = password

                coroutineScope.launch {

                    // Example: phone 9001234567 with prefix clinic gives username
                    // 9001234567@clinic, and an empty prefix gives just 9001234567.
                    try {
                        val authService = ApiClient.getService(activity)
                        val account = authService.getTokenAsync(username = username, password = userPassword)
                        // A response may carry an error text instead of a token; it is rethrown so
                        // the generic handler shows it as "Ошибка. <text>".
                        if (!account.error.isNullOrEmpty()) {
                            throw Exception(account.error)
                        }

                        // The typed password and the raw phone are passed on together with the
                        // token and the username returned by the server.
                        val successData = mapOf(
                            "token" to account.access_token,
                            "username" to account.userName,
                            "password" to userPassword,
                            "phone" to userid
                        )
                        // Set before the token is saved and before onSuccess runs, so the button
                        // is already locked when the caller navigates away.
                        isLoggedIn = true

                        // сохраняем полученные данные
                        val manager =
                            ApplicationDataManager.getInstance(activity).authManager
                        // The token is stored in the shared auth manager before onSuccess, so code
                        // reached from onSuccess can already find it.
                        manager.setToken(account.access_token)

                        onSuccess(successData)
                    } catch (e: HttpException) {
                        // Only HTTP 400 is reported as wrong credentials; every other status code
                        // gets the connection message.
                        val message = if (e.code() == 400)
                            "Ошибка. Неверный логин или пароль."
                        else
                            "Ошибка. Проверьте подключение к интернету"
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity, "Ошибка. ${e.message}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // Clearing the flag after a failure re-enables the button for another try.
                        isLoggedIn = false
                    } finally {
                        // Runs on success and on both failure paths, so the progress lock never
                        // stays set.
                        progress = false
                    }
                }
            },
            modifier = Modifier.padding(top = 20.dp, bottom = 10.dp)
        )

        // Turning off minimum touch-target enforcement keeps the text button at its natural size
        // instead of padding it to the minimum interactive size.
        CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
            TextButton(
                onClick = {
                    resetPassword = true
                }
            ) {
                Text("Сбросить пароль")
            }
        }

        // диалог с предложением выйти
        if (onLogout != null) {
            // The weighted spacer takes most of the free height in the column, pushing the exit
            // button toward the bottom.
            Spacer(Modifier.weight(0.9f))
            TextButton(
                onClick = {
                    logout = true
                },
                modifier = Modifier.padding(bottom = 10.dp)
            ) {
                Text("Выйти")
            }
        }
    }


}
