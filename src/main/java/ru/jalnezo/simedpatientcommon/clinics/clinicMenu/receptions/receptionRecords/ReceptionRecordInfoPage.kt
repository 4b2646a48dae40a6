/*
 * Shows the detail screen for one reception record: date, branch, doctor or document, totals with
 * payment or cancellation status, then optional payment, online-reception, signed-document,
 * cancel, service list, preparation notes, EMR extract and review blocks. Every view model is
 * obtained with the activity as owner, so the current reception, the cancel result and the active
 * user are shared with other screens of the same activity. The first composition marks this record
 * as the current reception, and back navigation clears it again. Cancelling either calls the view
 * model or, when an approved record is too close to its time, opens a bottom sheet offering a
 * phone call.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kotlin.text.Regex
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Review
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ServiceRepository
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Fixed 14sp bold text, used here for labels and money amounts.
 */
@Composable
private fun TextBold(text: String) {
    Text(text = text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

/**
 * Plain 14sp text; the Unspecified default leaves the colour to the surrounding text style.
 */
@Composable
private fun TextInfo(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Text(text = text, modifier = modifier, color = color, fontSize = 14.sp)
}

/**
 * Draws maxRating star buttons; the star at index i is tinted primary when i < rating, so a rating
 * of 3f lights indices 0, 1 and 2. Tapping the star at index i reports i + 1, giving 1-based whole
 * ratings. It is disabled by default, which makes it read-only unless the caller enables it.
 */
@Composable
fun RatingBar(
    rating: Float,
    maxRating: Int = 5,
    enabled: Boolean = false,
    onRatingChanged: (rating: Float) -> Unit = {}
) {
    // Turns off minimum touch-target enforcement for the icon buttons inside, so they are not
    // enlarged to it and the stars stay 4dp apart.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // One lazy item per index from 0 until maxRating.
            items(maxRating) { index ->
                IconButton(onClick = { onRatingChanged(index + 1f) }, enabled = enabled) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        tint = colorResource(if (index < rating) R.color.colorPrimary else R.color.colorLine)
                    )
                }
            }
        }
    }
}

/**
 * Non-interactive 20dp variant with the same tint rule; a rating of 2.5 lights indices 0, 1 and 2
 * because 2 < 2.5.
 */
@Composable
fun SmallRatingBar(rating: Float, maxRating: Int = 5) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (index in 0 until maxRating) {
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colorResource(if (index < rating) R.color.colorPrimary else R.color.colorLine)
            )
        }
    }
}

/**
 * Returns the Russian noun form for an hour count that follows the number, e.g. 1 and 21 give
 * "час", 3 and 22 give "часа", 5, 12 and 112 give "часов".
 */
private fun pluralHours(hours: Int): String {
    // 11..14 take the genitive plural regardless of the last digit
    if (hours % 100 in 11..14) {
        return "часов"
    }
    // Outside the teens the last digit decides: 1 takes the singular, 2 to 4 take "часа", and 0 or
    // 5 to 9 take "часов", so 20 gives "часов".
    return when (hours % 10) {
        1 -> "час"
        2, 3, 4 -> "часа"
        else -> "часов"
    }
}

/**
 * Bottom sheet explaining that the app cannot cancel within minHours of the appointment. The call
 * button runs onPhoneCall first and then onDismiss, so the sheet closes after the dial intent has
 * been started.
 */
@Composable
private fun DenyCancelRecordDialog(minHours: Int, onDismiss: () -> Unit, onPhoneCall: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colorResource(R.color.colorWhite)) {
        Column(
            Modifier.padding(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TextH3("Отмена записи")
            // With minHours = 2 the sentence reads "за 2 часа"; pluralHours keeps number and noun
            // in agreement.
            PrimaryText("Отменить запись позднее, чем за $minHours ${pluralHours(minHours)} до приема, через приложение нельзя. Пожалуйста, свяжитесь с нашими администраторами и сообщите об отмене.")
            PrimaryButton(stringResource(R.string.phone_call), icon = {
                Icon(imageVector = Icons.Default.Phone, contentDescription = null)
            }, onClick = {
                onPhoneCall.invoke()
                onDismiss.invoke()
            })
            Column {
                // API 29 and below get an extra 40dp at the bottom in addition to the navigation
                // bar inset.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    Spacer(Modifier.height(40.dp))
                }
                // A spacer with navigationBarsPadding takes the height of the navigation bar
                // inset, keeping the button above it.
                Spacer(Modifier.navigationBarsPadding())
            }
        }
    }
}

/**
 * navigateBack is also used after a review is sent successfully, right after onUpdateRecords, so
 * the caller can refresh its list before the page closes.
 */
@Composable
fun ReceptionRecordInfoPage(
    receptionType: ReceptionRecordType,
    receptionRecord: ReceptionRecord,
    navigateToDocumentView: () -> Unit,
    navigateToEMR: () -> Unit,
    navigateBack: () -> Unit,
    onPaymentClick: () -> Unit,
    onUpdateRecords: () -> Unit,
    onInstallAppForOnlineReception: () -> Unit
) {
    // The local context must be a ComponentActivity, or the cast throws; it is also the
    // ViewModelStoreOwner, so the view models below outlive this page.
    val activity = LocalContext.current as ComponentActivity
    val model = viewModel<ReceptionRecordManagementViewModel>(activity)
    val userDataViewModel = viewModel<UserDataViewModel>(activity)
    val userConsentViewModel = viewModel<UserConsentViewModel>(activity)
    val documentViewModel = viewModel<DocumentViewModel>(activity)
    val emrViewModel: EMRViewModel = viewModel(activity)
    // Remembered so only one repository exists per composition; each emission of its service flow
    // rebuilds servicesWithPrepare.
    val repository = remember { ServiceRepository(activity) }
    val services by repository.service.collectAsState()
    // A snapshot list, so adding matches in the effect below recomposes the preparation section.
    val servicesWithPrepare = remember { mutableStateListOf<ServiceModel>() }
    val receptionDocsStatus by model.receptionDocsStatus.collectAsState()
    // Disables the cancel button once a cancel has been requested; it is cleared only when the
    // cancel result becomes false.
    var isCancelStarted by remember { mutableStateOf(false) }
    var showDenyCancelDialog by remember { mutableStateOf(false) }
    val isCancelSuccess by model.isCancelRequestSuccess.collectAsState()
    val isContractSigned by userDataViewModel.activeUserIsContractSigned.collectAsState()
    val activeUser: UserDataModel? by userDataViewModel.activeUser.collectAsState()
    val isSaving by documentViewModel.isSaving.collectAsState()
    // The rating and text typed into the review form; they are copied into the record only after
    // the send succeeds.
    var rating by remember { mutableFloatStateOf(0f) }
    var reviewText by remember { mutableStateOf("") }
    val partiallyPaid = receptionRecord.partiallyPaid
    val dateString = receptionRecord.dateString
    val cancelled = receptionRecord.isCancelled
    val hasReview = receptionRecord.hasReview()
    // Per-clinic settings are read once through remember with no key, so later changes take effect
    // only after the page leaves composition. A cancel limit of 0, the default, means no limit,
    // because the cancel check requires a value above 0.
    val useDocSigning by remember {
        mutableStateOf(
            SettingsManager.getBooleanOption(activity, receptionRecord.medorgId, SettingType.UseEDocumentSigning)
        )
    }
    val useMedicalRecord by remember {
        mutableStateOf(
            SettingsManager.getBooleanOption(activity, receptionRecord.medorgId, SettingType.UseMedicalRecords, true)
        )
    }
    val cancelRecordHourLimit by remember {
        mutableStateOf(
            SettingsManager.getIntOption(activity, receptionRecord.medorgId, SettingType.DenyCancelReceptionRecordHourCount, 0)
        )
    }

    // Clears the current reception before leaving, so the shared view model does not keep this
    // record selected.
    BackHandler {
        model.resetCurrentReception()
        navigateBack()
    }

    // Re-runs on every change of the cancel result; only an explicit false enables the cancel
    // button again, and any other value leaves it disabled.
    LaunchedEffect(isCancelSuccess) {
        if (isCancelSuccess == false) {
            isCancelStarted = false
        }
    }
    // Rebuilds the list from scratch on each emission to avoid duplicates. Each record service is
    // matched by servId to the first repository service with the same id, and it is kept only when
    // that service has a message_to_prepare. For example, with record services 5 and 7 and only 5
    // carrying a message, the list becomes [5]; a service listed twice in the record appears
    // twice.
    LaunchedEffect(services) {
        servicesWithPrepare.clear()
        receptionRecord.services?.forEach {
            // This local model shadows the view model of the same name inside the lambda only.
            val model = services?.firstOrNull { s ->
                s?.id == it.servId
            }
            if (model?.message_to_prepare != null) {
                servicesWithPrepare.add(model)
            }
        }
    }

    // Keyed on Unit, so it runs once when the page enters composition.
    LaunchedEffect(Unit) {
        model.setCurrentReception(receptionRecord.internetEntryGUID)
    }

    if (showDenyCancelDialog) {
        DenyCancelRecordDialog(cancelRecordHourLimit, {
            showDenyCancelDialog = false
        }) {
            // For branchId 0 the first line of the clinic_phones resource is used; the split limit
            // of 2 keeps the rest together in the second piece. For any other branch the view
            // model supplies the phone, and a null result means nothing is dialled.
            val phone = if (receptionRecord.branchId == 0) {
                activity.getString(R.string.clinic_phones).split(Regex("\n"), 2).get(0)
            } else {
                model.getClinicPhone(receptionRecord)
            }
            if (phone != null) {
                // ACTION_DIAL opens the dialler with the number filled in and leaves placing the
                // call to the user.
                activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
            }
        }
    }


    Page(
        modifier = Modifier
            .padding(start = 7.dp, top = 22.dp, end = 7.dp, bottom = 7.dp)
            .verticalScroll(rememberScrollState()),
        vertical = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextBold(dateString!!)
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
            TextInfo(receptionRecord.branchName, color = colorResource(R.color.colorTextSecondary))
        }
        // A record with a docId shows its document name unless documentType is 7; every other
        // record shows the doctor and worker names.
        if (receptionRecord.docId != null && (receptionRecord.documentType == null || receptionRecord.documentType != 7)) {
            TextH3(receptionRecord.documentName)
        } else {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                TextH3(receptionRecord.doctorName)
                Text(text = receptionRecord.workerName, fontSize = 18.sp)
            }
        }
        // The total and status row appears only when sumDiscount is above zero, so free records
        // show neither a total nor a payment status.
        if (receptionRecord.sumDiscount > 0.0) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                verticalAlignment = Alignment.Top
            ) {
                // Locale.US forces a dot decimal separator: 1500.5 becomes "Итого: 1500.50 ₽".
                // With sum 2000 and sumDiscount 1500 the next line adds "(скидка: 500.00 ₽)".
                TextBold(String.format(Locale.US, "Итого: %.2f ₽", receptionRecord.sumDiscount))
                if (receptionRecord.sum > receptionRecord.sumDiscount) {
                    TextBold(String.format(Locale.US, "(скидка: %.2f ₽)", receptionRecord.sum - receptionRecord.sumDiscount))
                }
                if (receptionRecord.processOfCancellation) {
                    TextInfo("В процессе отмены", color = colorResource(R.color.colorTextSecondary))
                } else {
                    // A cancellation in progress takes precedence. Cancelled records map states 2,
                    // 3 and 4 to labels, and any other state draws an empty warning text.
                    var text = ""
                    if (cancelled) {
                        when (receptionRecord.internetRecordState) {
                            2 ->
                                text = "Отклонено клиникой"

                            3 ->
                                text = "Отменено"

                            4 ->
                                text = "Отменено клиникой"
                        }
                        TextInfo(text, color = colorResource(R.color.colorWarning))
                    } else if (receptionRecord.paymentStatus) {
                        // A partial payment of 700 gives "оплачено 700.00 ₽"; the format string
                        // supplies the leading space.
                        if (partiallyPaid > 0)
                            text = String.format(Locale.US, " %.2f ₽", partiallyPaid)
                        TextInfo("оплачено$text", color = colorResource(R.color.colorGreen))
                    } else {
                        TextInfo("не оплачено", color = colorResource(R.color.colorWarning))
                    }
                }
            }
        }
        // The pay button shows only for unpaid, non-free, non-cancelled records whose payment
        // state is not NotAllow; it is enabled only once isContractSigned is non-null.
        if (!receptionRecord.paymentStatus && receptionRecord.sumDiscount > 0.0 && !cancelled && receptionRecord.getPaymentState() != PaymentState.NotAllow) {
            PaymentButton(
                text = "Оплатить",
                modifier = Modifier.fillMaxWidth(0.65f),
                enabled = isContractSigned != null,
                onClick = onPaymentClick
            )
        }
        val order = receptionRecord.order
        // The invoice line needs an order with a non-blank date and paymentStatus true; the date
        // is reformatted by DateUtils.
        if (order != null && !order.orderDate.isNullOrBlank() && order.paymentStatus) {
            TextInfo(
                text = "Счёт №${order.orderNumber} от ${DateUtils.reformatDate(order.orderDate!!)}",
                color = colorResource(R.color.colorPrimary)
            )
        }
        // The online-reception button needs a conference URL and a record that is either paid or
        // free (sumDiscount exactly 0.0).
        if (!receptionRecord.conferenceUrl.isNullOrEmpty() && (receptionRecord.paymentStatus || receptionRecord.sumDiscount == 0.0)) {
            StartOnlineReceptionButton(
                receptionRecord,
                dimensionResource(R.dimen.default_text_size).value.sp,
                onInstallAppForOnlineReception,
                modifier = Modifier.fillMaxWidth(0.65f)
            )
        }
        // Appears only when signing is enabled for the clinic and a document status has loaded.
        // The first callback opens a document and navigates, the second refreshes the documents by
        // barcode and GUID, and the third saves all of them; without an active user, open and save
        // do nothing.
        if (useDocSigning && receptionDocsStatus != null) {
            SignedReceptionDocsView({
                activeUser?.let { user ->
                    documentViewModel.openDocument(it, user.PatientId)
                    navigateToDocumentView.invoke()
                }
            }, {
                userConsentViewModel.updateReceptionDocuments(userDataViewModel.activeUserBarcode, receptionRecord.internetEntryGUID)
            }, {
                activeUser?.let { user -> documentViewModel.saveAllDocuments(it, user.PatientId, activity) }
            }, isSaving)
        }
        // Cancelling is offered only for records without a docId that are not already cancelled.
        if (receptionRecord.docId == null && !cancelled) {
            SecondaryButton(
                "Отменить запись",
                modifier = Modifier.fillMaxWidth(0.65f),
                enabled = !isCancelStarted, true, onClick = {
                    if (receptionType == ReceptionRecordType.Approved && cancelRecordHourLimit > 0 && (DateUtils.hoursToDate(
                            receptionRecord.time
                        ) < cancelRecordHourLimit)
                    ) {
                        showDenyCancelDialog = true
                    } else {
                        isCancelStarted = true
                        model.cancelCurrentReception()
                    }
                }
            )
        }
        // Each row shows cost × count, e.g. cost 500 and count 3 give "1500.00 ₽"; dividers go
        // between rows, never after the last one.
        if (!receptionRecord.services.isNullOrEmpty()) {
            TextBold("Услуги")
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                receptionRecord.services!!.forEachIndexed { index, it ->
                    Row(
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The weight lets the name take the space left after the price, so long
                        // names wrap instead of pushing the price off the row.
                        TextInfo(it.servName, modifier = Modifier.weight(0.7f))
                        TextBold(String.format(Locale.US, "%.2f ₽", it.cost * it.count))
                    }
                    if (index < receptionRecord.services!!.size - 1) {
                        Divider()
                    }
                }
            }
        }
        // Preparation notes need record state 1, no cancellation in progress, a Waiting or
        // Approved type, and at least one matched service.
        if (receptionRecord.internetRecordState == 1 && !receptionRecord.processOfCancellation && (receptionType == ReceptionRecordType.Waiting || receptionType == ReceptionRecordType.Approved) && servicesWithPrepare.isNotEmpty()) {
            servicesWithPrepare.forEach {
                TextBold("К услуге ${it.name} необходимо подготовиться")
                TextInfo(it.message_to_prepare)
            }
        }

        //если включено использование медицинских записей и есть данные эмк
        if (useMedicalRecord && receptionRecord.medicalDataCount > 0) {
            // Loads the EMR data for the active user into the activity-scoped emrViewModel, then
            // navigates to the EMR screen.
            PrimaryButtonSmall("Показать выписку", Modifier.fillMaxWidth(0.65f), onClick = {
                emrViewModel.loadEMRData(activeUser!!)
                navigateToEMR()
            })
        }

        // The rating and review block appears only for records that have a docId.
        if (receptionRecord.docId != null) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
                Divider()
                TextBold("Оценка посещения:")
                // Shows the saved review's rating when there is one, otherwise the local choice;
                // once a review exists the stars are read-only.
                RatingBar(rating = receptionRecord.review?.rating?.toFloat() ?: rating, enabled = !hasReview, onRatingChanged = {
                    rating = it
                })
                if (hasReview) {
                    // An existing review without text shows only its stars.
                    receptionRecord.review.review?.let {
                        TextInfo(receptionRecord.review.review!!)
                    }
                } else {
                    TextEdit(value = reviewText, onValueChange = {
                        reviewText = it
                    }, modifier = Modifier.height(200.dp), placeholder = {
                        Text("Ваш отзыв")
                    })
                    // Send stays disabled until a star is chosen; rating.toInt is lossless because
                    // the stars report whole numbers.
                    PrimaryButtonSmall("Отправить", modifier = Modifier.align(
                        Alignment.CenterHorizontally), enabled = rating > 0f, onClick = {
                        model.sendReview(rating.toInt(), reviewText, {
                            // On success the passed-in record gets a Review object if it has none,
                            // which is then filled with the text, rating and today's short date,
                            // so the record shows the review without reloading.
                            receptionRecord.review ?: run {
                                receptionRecord.review = Review()
                            }
                            receptionRecord.review?.review = reviewText
                            receptionRecord.review?.rating = rating.toInt()
                            receptionRecord.review?.date = DateTimeHelper().shortDottedDate
                            // The toast is posted through runOnUiThread, so it is shown on the
                            // main thread whatever thread the view model calls back on.
                            activity.runOnUiThread {
                                Toast.makeText(activity, "Сообщение отправлено. Спасибо за обратную связь.", Toast.LENGTH_LONG).show()
                            }
                            onUpdateRecords()
                            navigateBack()
                        }, {
                            activity.runOnUiThread {
                                // A blank error message is shown as "Неизвестная ошибка"; any
                                // other message is appended after "Ошибка:".
                                Toast.makeText(activity, "Невозможно отправить сообщение. ${if (it.isBlank()) "Неизвестная ошибка" else "Ошибка: $it"}", Toast.LENGTH_LONG).show()
                            }
                        })
                    })
                }
            }
        }
    }
}
