/*
 * Shows a document the user must agree to: an error message if one is given, a spinner while
 * `document` is null, and otherwise the HTML in a WebView with a title, a resend-delay notice,
 * accept and cancel buttons and an optional payment-rules link. The accept button calls
 * `asyncAcceptAction` or `onAccept`, depending on `useAsyncAcceptAction`. The `confirmModel` flows
 * drive the rest. `isSuccess` turning true calls `onAccept`, `codeError` shows a toast, and
 * `requestBlockedSecs` disables accept while it is above zero. The model is reset when the dialog
 * leaves composition.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/**
 * `confirmModel` defaults to `viewModel()`, so callers that pass nothing share the instance scoped
 * to the current ViewModelStoreOwner.
 */
@Composable
fun UserConsentDialog(
    document: DocumentData?, // контент соглашения
    error: String?, // ошибка получения документа
    onAccept: () -> Unit, // действие для кнопки согласия
    onCancel: () -> Unit, // действие для кнопки отмены
    title: String? = "Подпишите договор на оказание услуг", // заголовок для согласия
    lowercaseTitle: Boolean = false, // заголовок со строчной буквы; кнопка согласия доступна только после прокрутки документа до конца
    acceptButton: String = "Подписать",
    cancelButton: String = "Отмена",
    showPurcharseInfo: Boolean = false, // вывод ссылки на правила оплаты (R.string.sberPolitic_url) для перехода в браузер
    useAsyncAcceptAction: Boolean = true, // флаг замены действия при подписании на asyncAcceptAction
    asyncAcceptAction: () -> Unit = { },
    confirmModel: PhoneConfirmationModel = viewModel()
) {
    val context = LocalContext.current
    // `isSuccess` is compared with `== true` in the effect below, so accept fires only on an
    // explicit true.
    val isCodeConfirmed by confirmModel.isSuccess.collectAsState(); val delaybeforeResend by confirmModel.requestBlockedSecs.collectAsState(); val requestCodeError by confirmModel.codeError.collectAsState()
    // `scrolledToBottom` is never set back to false, so once the end is reached the button stays
    // unlocked even if the user scrolls back up.
    val scrollState = rememberScrollState(); var scrolledToBottom by remember { mutableStateOf(false) }
    // `loaded` keeps the `update` block from reloading the HTML on every recomposition, and
    // `rendered` is set from `onPageFinished`.
    var loaded by remember { mutableStateOf(false) }; var rendered by remember { mutableStateOf(false) }
    // Resetting on dispose means the next time the dialog opens it starts from clean model state.
    DisposableEffect(Unit) { onDispose { confirmModel.reset() } }
    // Before the page renders, `value` and `maxValue` are both 0 and would look "at bottom", hence
    // the `rendered` check. With `maxValue` 1200 the flag sets only when `value` reaches 1200. A
    // page shorter than the viewport keeps `maxValue` 0 and unlocks as soon as it renders.
    LaunchedEffect(scrollState.value, scrollState.maxValue, rendered) { if(scrollState.value == scrollState.maxValue && rendered == true) scrolledToBottom = true }
    LaunchedEffect(isCodeConfirmed) { if(isCodeConfirmed == true) onAccept() }
    // Keyed on the error text, so the same message arriving twice in a row is not shown again.
    LaunchedEffect(requestCodeError) { if(!requestCodeError.isNullOrEmpty()) Toast.makeText(context, requestCodeError, Toast.LENGTH_LONG).show() }
    Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 7.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An error takes priority over a loaded document.
        if (error != null) PrimaryTextError(text = "Ошибка: $error")
        else if (document == null) LoadingIndicator(Modifier.size(40.dp))
        else {
            // The WebView sits inside Compose's `verticalScroll`, so `scrollState` tracks the
            // reading position used by the bottom check, and weight 0.9 gives it most of the
            // height.
            val modifWeb = Modifier.weight(0.9f).verticalScroll(scrollState)
            AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // Setting `rendered` here is what allows the scroll check to unlock
                            // the accept button.
                            webViewClient = object : WebViewClient() {  override fun onPageFinished(view: WebView, url: String) { super.onPageFinished(view, url); rendered = true } }
                            with(settings) {
                                loadWithOverviewMode = true // автоматически подгонять страницу по ширине
                                useWideViewPort = false // перехватывать ширину WebView
                                setSupportZoom(true)
                                builtInZoomControls = true
                                displayZoomControls = false
                            }
                        }
                    }, modifier = modifWeb, update = { it ->
                if (!loaded) {
                    // `document` is captured from the first load only. A later change to
                    // `document.content` is not shown, because `loaded` stays true.
                    it.loadDataWithBaseURL(/* baseUrl = */ null, /* data = */ document.content,  /* mimeType = */ "text/html",  /* encoding = */"utf-8",  /* historyUrl = */null)
                    loaded = true
                }
            }
            )
            Column(modifier = Modifier.padding(top = 7.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                if (title != null) {
                    if (lowercaseTitle) {
                        // For example, "Подпишите договор" becomes "Прочитайте до конца и
                        // подпишите договор". The bold range 0..19 (end exclusive) matches exactly
                        // the 19 characters of "Прочитайте до конца", so the range must change if
                        // that prefix changes.
                        val resTitle = title.replaceFirstChar { it.lowercase() }; val rawTitleText = "Прочитайте до конца и ${resTitle}"
                        // жирным выделяется "Прочитайте до конца"
                        val spannable = AnnotatedString(
                                text = rawTitleText,
                                spanStyles = listOf(AnnotatedString.Range(SpanStyle(fontWeight = FontWeight.Bold), start = 0, end = 19))
                        )
                        // The dimension's dp number is reused as an sp size, so a 16dp resource
                        // gives 16sp text.
                        Text(text = spannable, modifier = Modifier.fillMaxWidth(), fontSize = dimensionResource(R.dimen.default_text_size).value.sp, textAlign = TextAlign.Center)
                    } else PrimaryText(text = title.replaceFirstChar { it.uppercase() }, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                }
                // Shown only while the model blocks a new code request.
                if (delaybeforeResend > 0) SecondaryText(modifier = Modifier.fillMaxWidth(), text = "Запрос следующего кода возможен через ${delaybeforeResend} сек.", textAlign = TextAlign.Center)
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    // Reduces to `(!lowercaseTitle || scrolledToBottom) && delaybeforeResend ==
                    // 0`. With `lowercaseTitle` true, not scrolled and delay 0, the button stays
                    // disabled. After scrolling it becomes enabled unless the delay is, say, 5.
                    PrimaryButton(modifier = Modifier.weight(1f), enabled = (!lowercaseTitle || (lowercaseTitle && scrolledToBottom)) && (delaybeforeResend == 0), text = acceptButton, onClick = { if (useAsyncAcceptAction) asyncAcceptAction() else onAccept() })
                    Spacer(Modifier.width(15.dp))
                    PrimaryButton(modifier = Modifier.weight(1f), text = cancelButton, onClick = onCancel)
                }
                    // Without the payment info, a 7dp spacer keeps the bottom gap.
                    if (showPurcharseInfo) Column(modifier = Modifier.padding(top = 7.dp).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        SecondaryText(modifier = Modifier.fillMaxWidth(), text = "Для получения подробной информации о правилах оплаты пройдите по ссылке:", textAlign = TextAlign.Center)
                            // The URL string from resources is opened with an ACTION_VIEW intent
                            // started from the composition's context.
                            ClickableText(modifier = Modifier.fillMaxWidth(), text = stringResource(R.string.sberPolitic_url), textAlign = TextAlign.Center, onClick = { url ->
                                val intent = Intent(Intent.ACTION_VIEW); intent.data = Uri.parse(url); context.startActivity(intent)
                            })
                    } else Spacer(modifier = Modifier.height(7.dp))
                }
            // Adds 30dp of extra bottom space on API level 29 and below.
            if (Build.VERSION.SDK_INT <= 29) Spacer(modifier = Modifier.height(30.dp))
            // Reserves room for the navigation bar so the buttons are not covered.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}
