/*
 * Runs the sign-up flow as a Compose navigation graph that moves from phone entry to password,
 * personal data, waiting for clinic authentication and finally the welcome screen. The first
 * screen is picked once, based on whether the auth manager holds a token and whether the database
 * has users, so a resumed flow skips steps already done. The phone number and patient id live in
 * remembered state that all destinations share. Forward steps after the password clear the back
 * stack, and control leaves through openPinCreation and onShowMainActivity.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.util.Date
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationPage
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile
import ru.jalnezo.simedpatientcommon.start.WelcomePage

@Composable
fun RegistrationSequence(openPinCreation: () -> Unit, onShowMainActivity: () -> Unit) {

    // The cast requires this composable to be hosted directly in an Activity context, otherwise it
    // throws ClassCastException.
    val activity = LocalContext.current as Activity

    val controller = rememberNavController()

    // Wrapped in remember so the clinic id is read from XML once, not on every recomposition.
    val medorgId = remember {
        DataPathDefault.clinicIdLoadFromXml(activity)
    }

    //База данных
    val helper = remember {
        ApplicationDataManager.getInstance(activity).database
    }
    val utils = remember { ApplicationDataManager.getInstance(activity).authManager }

    // Empty when no phone is stored yet; the password step overwrites it with the confirmed
    // number.
    val phone = remember { mutableStateOf(utils.phone ?: "") }
    // Stays 0 when there is no main user; a full restart resets it to 0 as well.
    val patientId = remember { mutableIntStateOf(helper.getMainUser()?.PatientId ?: 0) }

    // Переменная для отслеживания времени последнего нажатия кнопки "назад"
    var backPressedTime by remember { mutableLongStateOf(0L) }

    // Both flags are computed once, so later token or user changes do not move the start screen
    // while this stays composed.
    val hasToken = remember { utils.token != null }
    val hasUsers = remember { helper.userCount > 0 }

    BackHandler(false) {
        val currentTime = Date().time
        // Если нажатие второй раз в течение 2 секунд, завершаем приложение
        if (backPressedTime != 0L && (currentTime - backPressedTime) <= 2000)
        {
            activity.finishAffinity() // Завершить приложение
        }
        else
        {
            // Если это первое нажатие, записываем время
            backPressedTime = currentTime

            // Показать сообщение, что нужно нажать еще раз
            activity.runOnUiThread {
                Toast.makeText(activity, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // With no token the flow starts at phone even if users exist; with a token and userCount 0 it
    // starts at personal_data; with a token and at least one user it starts at waiting_auth.
    val startDestination = when {
        !hasToken -> "phone"
        !hasUsers -> "personal_data"
        else -> "waiting_auth"
    }

    NavHost(
        navController = controller,
        startDestination = startDestination,
        modifier = Modifier.background(Color.White),
        enterTransition = { slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn() },
        exitTransition = { slideOutHorizontally() + fadeOut() },
        popEnterTransition = { slideInHorizontally() + fadeIn() },
        popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut() }
    ) {
        composable("phone") {
            PhoneRegistration {
                controller.navigate("password")
            }
        }
        // The result map must contain phone, password and token, because each is dereferenced with
        // !! and a missing key throws.
        composable("password") {
            PasswordPage(
                onSuccess = { result ->
                    val phoneResult = result["phone"]
                    val passwordResult = result["password"]!!
                    val tokenResult = result["token"]!!
                    phone.value = phoneResult!!

                    utils.createAccount(phone.value, passwordResult, tokenResult)
                    ApplicationDataManager.getInstance(context = activity).updateRepositories(context = activity)
                    SettingsManager.loadSettingsAndSaveInDb(context = activity)

                    controller.navigate("personal_data") {
                        // Pops the whole back stack, so Back from personal data cannot return to
                        // the phone or password screens.
                        popUpTo(0)
                    }
                },
                onNavigateBack = {
                    controller.popBackStack()
                }
            )
        }
        composable("personal_data") {
            // Stores the patient and marks it as main before updating patientId, so waiting_auth
            // gets the new id; PIN creation is opened after navigating.
            AddProfile(onSubmit = {patient ->
                val db = ApplicationDataManager.getInstance(activity).database
                db.AddPatient(patient)
                db.setMainUser(patient.PatientId)
                patientId.intValue = patient.PatientId
                controller.navigate("waiting_auth") { popUpTo(0) }
                openPinCreation()
            },
            familyMemberMode = false,
            phone = phone.value)
        }
        // onAuthRestart keeps the phone and redoes personal data, while onFullRestart clears both
        // shared values and starts again from phone.
        composable("waiting_auth") {
            ClinicWaitingAuthenticationPage(
                clinicId = medorgId,
                patientId = patientId.intValue,
                onDone = {
                    controller.navigate("welcome") { popUpTo(0) }
                },
                onAuthRestart = {
                    controller.navigate("personal_data") { popUpTo(0) }
                },
                onFullRestart = {
                    phone.value = ""
                    patientId.intValue = 0
                    controller.navigate("phone") { popUpTo(0) }
                })
        }
        // Reachable only through onDone on the waiting screen, with the back stack already
        // cleared.
        composable("welcome") {
            WelcomePage {
                onShowMainActivity()
            }
        }
    }
}
