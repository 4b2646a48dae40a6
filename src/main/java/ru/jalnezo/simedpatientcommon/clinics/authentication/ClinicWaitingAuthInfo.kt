/*
 * Shows a waiting screen after a clinic authorization request is sent, then swaps its spinner for
 * a result area as the shared view model's auth and error state change. Both flows are collected
 * as Compose state, so each new value recomposes the screen and recomputes which area is visible.
 * The spinner row and the result column use opposite visibility conditions, so exactly one of them
 * is shown at a time. The result buttons do no work themselves and pass restart or removal up to
 * the caller through the two callbacks.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall

@Composable
fun ClinicWaitingAuthInfo(
    clinicId: Int,
    patientId: Int,
    modifier: Modifier = Modifier,
    onAuthRestart: () -> Unit,
    onUserRemove: () -> Unit,
    dialogMode: Boolean = true,
) {
    // The activity under the context, which a bottom sheet's window wraps.
    val context = generateSequence(LocalContext.current) { (it as? android.content.ContextWrapper)?.baseContext }.filterIsInstance<ComponentActivity>().first()
    // Passing the activity as the owner scopes the view model to the activity, not to this
    // composable. Any other code that asks the activity for the same view model type gets this
    // instance and its auth state.
    val viewModel: ClinicAuthViewModel = viewModel(context)
    // The clinic is looked up on first composition and kept after that. The lookup has no key, so
    // recompositions reuse the same result. If no clinic is found, the header shows an empty name.
    val clinic = remember {
        ClinicRepository.getInstance(context).getClinic(clinicId)
    }
    val auth = viewModel.auth.collectAsState()
    val error = viewModel.error.collectAsState()
    // Worked cases for this flag: with auth null it is false; with isFinished false and message
    // "x" it is true; with isFinished true and message null it is true.
    val showResult = auth.value?.isFinished == true || !auth.value?.message.isNullOrEmpty()
    // In dialog mode an error does not switch the screen to the result area by itself. It only
    // shows up when auth has also finished or carries a message.
    val showError = !dialogMode && error.value != null

    Column(
        modifier = modifier.padding(horizontal = 15.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(150.dp)
        )
        Text(
            text = "Запрос на авторизацию отправлен в медицинский центр ${clinic?.name ?: ""}.",
            modifier = Modifier.padding(top = 12.dp),
            textAlign = TextAlign.Center
        )
        // Spinner row, shown only while there is neither a result nor an inline error to display.
        AnimatedVisibility(visible = !showResult && !showError) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Ожидайте, обычно это занимает 2-5 минут")
                CircularProgressIndicator(modifier = Modifier.size(15.dp))
            }
        }
        Text(
            text = "Работа в приложении будет возможна только после проверки Ваших данных операторами медицинского учреждения. \n Обработка запроса может занять несколько минут. \n Уточнить состояние Вашей заявки можно по телефону:",
            textAlign = TextAlign.Center
        )
        LinkifyText(
            text = stringResource(R.string.clinic_phones),
            color = colorResource(R.color.colorPrimary)
        )
        // Result area, visible exactly when the spinner row is hidden.
        AnimatedVisibility(visible = showResult || showError) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This branch covers a finished request or an inline error. The else branch covers
                // an unfinished request that only carries an interim message.
                if (auth.value?.isFinished == true || showError) {
                    // A non-empty server message is appended on a new line below the fixed
                    // completion text.
                    val extraMessage = if (auth.value?.message.isNullOrEmpty()) {
                        ""
                    } else {
                        "\n${auth.value!!.message}"
                    }
                    Text(
                        text = "Процесс авторизации завершен.$extraMessage",
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // The error line is shown whenever an error is set, including in dialog mode
                    // when auth has finished.
                    if (error.value != null) {
                        Text(
                            text = "Ошибка: ${error.value}. Попробуйте повторить позднее.",
                            color = colorResource(R.color.colorWarning),
                            textAlign = TextAlign.Center
                        )
                    }
                    // Only an explicit isSuccess of false offers the retry options, or an inline
                    // error. With auth null, showError must be true to get here.
                    if (auth.value?.isSuccess == false || showError) {
                        PrimaryButtonSmall(
                            text = "Начать регистрацию заново",
                            modifier = Modifier.Companion.fillMaxWidth(0.65f)
                        ) {
                            onAuthRestart.invoke()
                        }
                        // The label changes with dialogMode, but both labels call the same
                        // onUserRemove callback.
                        PrimaryButtonSmall(
                            text = if (dialogMode) "Удалить пациента" else "Ввести другой номер телефона",
                            modifier = Modifier.Companion.fillMaxWidth(0.65f)
                        ) {
                            onUserRemove.invoke()
                        }
                    }
                } else if (!auth.value?.message.isNullOrEmpty()) {
                    // Interim state: the request is not finished and no inline error is shown, but
                    // a message has arrived. It is shown in bold, followed by a note that an
                    // operator will make contact.
                    Text(
                        text = auth.value!!.message,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    if (auth.value!!.message.isNotEmpty()) {
                        Text(
                            text = "Для завершения авторизации оператор медицинского центра свяжется с Вами в ближайшее время " +
                                    "для уточнения всей необходимой информации",
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}
