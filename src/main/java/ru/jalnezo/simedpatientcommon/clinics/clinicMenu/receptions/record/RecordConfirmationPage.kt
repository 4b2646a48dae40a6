/*
 * Shows the final step of booking a reception, listing the branch, date and time, doctor, services
 * and price, and turns the user's choice into a created and confirmed record. All view models are
 * taken from the hosting activity, so this page shares their state with the earlier booking steps.
 * The confirm or pay buttons call createRecord, which sets idr. The idr effect then either
 * confirms at once with a payment method or reveals the payment panel. Once confirmed, the flow
 * ends through onRecordChainSuccess, or for online payment goes through document signing into
 * PaymentDialog, which opens the payment intent.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.PaymentDialog
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import senatorov.roman.simedpatient_security.managers.LockManager
import ru.jalnezo.simedpatientcommon.R

/**
 * Text in bold with no colour override, used for the titles of InfoItem.
 */
@Composable
private fun BoldText(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Secondary-coloured text. A null align leaves Text's own default alignment in place.
 */
@Composable
private fun InfoText(
    text: String,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        color = colorResource(R.color.colorTextSecondary),
        textAlign = align,
    )
}

/**
 * Puts a bold title above any caller-supplied content, spaced 3.dp apart and aligned to the start.
 */
@Composable
private fun InfoItem(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BoldText(title)
        content()
    }
}

/**
 * Shorthand for the common case where an item's content is one line of secondary text.
 */
@Composable
private fun InfoItem(
    title: String,
    text: String,
    modifier: Modifier = Modifier,
) {
    InfoItem(title, modifier) {
        InfoText(text)
    }
}

/**
 * onRecordChainSuccess receives the same formatted date-time string shown on the page, so the next
 * screen can repeat it.
 */
@Composable
fun RecordConfirmationPage(
    onBack: () -> Unit,
    onRecordChainSuccess: (String) -> Unit,
) {
    // The cast fails if the composition is not hosted by a ComponentActivity. The activity is
    // needed both as the view-model owner and to start the payment intent.
    val activity = LocalContext.current as ComponentActivity
    // Scoping to the activity rather than the navigation entry lets these models carry the
    // selections made on earlier pages and survive leaving this page.
    val model = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val createModel = viewModel<CreateReceptionRecordViewModel>(viewModelStoreOwner = activity)
    val consentModel = viewModel<UserConsentViewModel>(viewModelStoreOwner = activity)
    val dmsModel = viewModel<DMSViewModel>(viewModelStoreOwner = activity)
    val signDocsModel = viewModel<SignDocsViewModel>(viewModelStoreOwner = activity)

    val user by userModel.activeUser.collectAsState()

    // Looked up only once. A later change of clinicId or branchId in the model will not refresh
    // the branch shown here.
    val branch = remember { ClinicRepository.getInstance(activity).getBranch(model.clinicId.value, model.branchId.value) }
    val date by model.selectedReceptionRecordDate.collectAsState()
    val time by model.selectedReceptionRecordTime.collectAsState()
    val doctor by model.selectedDoctor.collectAsState()
    val worker by model.selectedWorker.collectAsState()
    val allServices by model.selectedServices.collectAsState()

    val sumTotal by createModel.sumTotal.collectAsState()
    val sumDiscount by createModel.sumDiscount.collectAsState()
    val errorMessage by createModel.errorMessage.collectAsState()
    val isLoading by createModel.isLoading.collectAsState()
    val isConfirmed by createModel.isConfirmed.collectAsState()
    val paymentMethod by createModel.paymentMethod.collectAsState()
    val idr by createModel.idr.collectAsState()
    val servicesInfo by createModel.servicesInfo.collectAsState()
    // Filled only by the servicesInfo effect below and read by the services item, so it stays
    // empty until that effect has run.
    val services = remember { mutableStateListOf<String>() }

    val showSignDocsDialog by signDocsModel.showSignDocsDialog.collectAsState()

    // Set once the payment intent has been launched. It disables every payment button and hides
    // the confirm button for the rest of this composition.
    var paymentStarted by remember { mutableStateOf(false) }
    // True from a pay-later or DMS click until errorMessage next changes. While true it shows the
    // loading overlay and disables the payment buttons.
    var paymentLater by remember { mutableStateOf(false) }
    // Read by the idr effect so that a prepaid-only DMS click confirms with PayByDMS instead of
    // PayNow.
    var paymentUseDMS by remember { mutableStateOf(false) }

    val useDMSPolicies = remember { SettingsManager.getBooleanOption(activity, SettingType.UseDMSPolicies) }
    // Null means not yet known. While useDMSPolicies is on and the value is still null, the
    // overlay blocks input, and the DMS buttons only show when it is true.
    var hasActiveDMSPolicy by remember { mutableStateOf<Boolean?>(null) }

    // Captured once, so the headers keep the same numbering even if currentPageIndex changes
    // later.
    val pageIndex = remember { model.currentPageIndex }
    // Recomputed only when date or time changes. trim removes the stray space when one part is
    // missing; for example, a null date with slots [10:00] gives "10:00", and both null give "".
    val formattedDateTime = remember(date, time) {
        val formattedDate = date?.let { DateUtils.reformatDate(it) } ?: ""
        val formattedTime = time?.let { timeList ->
            buildString {
                // Slots are walked from last to first, as the request's time interval joins them,
                // e.g. [10:00, 10:30] gives "10:30; 10:00", with no "; " after the last one shown.
                for ((i, t) in timeList.asReversed().withIndex()) {
                    append(t.time_start)
                    if (i < timeList.size - 1) append("; ")
                }
            }
        } ?: ""
        "$formattedDate $formattedTime".trim()
    }
    // True only once a record exists, the worker is not prepaid-only, the doctor does not book
    // without time, and a positive payable sum is known. For example, idr set, worker not
    // prepaid-only and sumDiscount 1500.0 gives true, while a null sumDiscount counts as 0.0 and
    // gives false.
    val showPayments = idr != null && worker?.onlyPrepaid != true && doctor?.recordWithoutTime != true
            && (sumDiscount ?: 0.0) > 0.0

    // Runs once on entry. init must come before prepareReceptionBasket because init hands
    // createModel the user and booking models it reads from.
    LaunchedEffect(Unit) {
        model.setUserAtConfirmationPage(true)
        createModel.init(userModel, model)
        createModel.prepareReceptionBasket()
        signDocsModel.setActiveUserMode(true)
        consentModel.reset()
    }

    // Re-queried whenever the active user changes. When useDMSPolicies is off this stays null,
    // which keeps the DMS buttons hidden without starting the overlay.
    LaunchedEffect(user) {
        if (useDMSPolicies)
            user?.let {
                hasActiveDMSPolicy = dmsModel.hasActiveDMSPolicy(it.PatientId)
            }
    }

    // Fires after createRecord produces idr and decides whether confirmation can happen without
    // asking the user. If none of the branches below match, nothing is confirmed here, and
    // showPayments reveals the payment panel instead.
    LaunchedEffect(idr) {
        if (idr != null) {
            model.setRecordConfirmedByUser(true)
            // A null service list or a list of zero-priced services gives 0.0, so the record is
            // confirmed with NoPayment; for example, prices 0.0 and 0.0 skip payment entirely.
            val fullPrice = allServices?.sumOf { it.price } ?: 0.0
            if (fullPrice != 0.0) {
                // A record without a set time is never paid here, because the time is agreed
                // later.
                if (doctor != null && doctor?.recordWithoutTime == true) {
                    createModel.confirmRecord(PaymentMethod.NoPayment)
                } else if (!createModel.isOnlinePaymentEnabled()) {
                    createModel.confirmRecord(PaymentMethod.PayLater)
                } else if (worker?.onlyPrepaid == true) {
                    createModel.confirmRecord(if (paymentUseDMS) PaymentMethod.PayByDMS else PaymentMethod.PayNow)
                }
            } else {
                createModel.confirmRecord(PaymentMethod.NoPayment)
            }
        }
    }

    // Reacts to the confirmation result. Only the false-to-true change does work, since false
    // returns at once.
    LaunchedEffect(isConfirmed) {
        if (!isConfirmed) return@LaunchedEffect
        model.setRecordFinished()

        // The ids come from predefinedValues, and a value of zero or below means the booking did
        // not start from that source, so nothing is sent.
        fun processStatistics() {
            if (model.predefinedValues.promotionId > 0) {
                createModel.sendPromotionStatistics(model.predefinedValues.promotionId)
            }
            if (model.predefinedValues.messageId > 0) {
                createModel.sendNotificationStatistics(model.predefinedValues.messageId)
            }
        }

        // NoPayment skips statistics, while every other known method sends them. An unmatched
        // value, such as the method after resetPaymentMethod, does nothing.
        when (paymentMethod) {
            PaymentMethod.NoPayment -> {
                onRecordChainSuccess(formattedDateTime)
            }
            PaymentMethod.PayLater -> {
                processStatistics()
                onRecordChainSuccess(formattedDateTime)
            }
            PaymentMethod.PayByDMS -> {
                processStatistics()
                onRecordChainSuccess(formattedDateTime)
            }
            // The method is reset before the sign request so that a later recomposition with
            // isConfirmed still true does not replay this branch. Payment then continues through
            // showSignDocsDialog.
            PaymentMethod.PayNow -> {
                processStatistics()
                createModel.resetPaymentMethod()
                signDocsModel.onSignRequest()
            }
            else -> {}
        }
    }

    // Rebuilds the display lines whenever the basket details arrive. With no details yet, it falls
    // back to the selected services and their listed prices.
    LaunchedEffect(servicesInfo) {
        if (allServices == null) return@LaunchedEffect
        services.clear()
        // Prices use Locale.US so that the decimal separator is always a dot; for example, 1234.5
        // becomes " - 1234.50 ₽", and a price of 0 shows the name alone.
        if (servicesInfo.isEmpty()) {
            allServices?.forEach {
                val price = if (it.price > 0) " - ${String.format(Locale.US, "%.2f", it.price)} ₽" else ""
                services.add(it.name + price)
            }
        } else {
            // A detail whose servId matches no selected service keeps its price but gets an empty
            // name.
            servicesInfo.forEach { serviceInfo ->
                val service = allServices?.firstOrNull { it.id == serviceInfo.servId }
                val name = service?.name ?: ""
                // The line total is unit price times count; for example, 500.0 × 2 gives " -
                // 1000.00 ₽", and a null price gives 0.0 and no suffix.
                val sum = serviceInfo.price?.times(serviceInfo.count) ?: 0.0
                val price = if (sum > 0) " - ${String.format(Locale.US, "%.2f", sum)} ₽" else ""
                services.add(name + price)
            }
        }
    }

    // Any change of error, including the first composition, clears the busy flags so the overlay
    // goes away and the buttons can be pressed again after a failure.
    LaunchedEffect(errorMessage) {
        paymentLater = false
        paymentUseDMS = false
    }

    val scrollState = rememberScrollState()
    // Scrolls to the bottom when the payment panel appears so its buttons come into view.
    LaunchedEffect(showPayments) {
        if (showPayments) {
            scrollState.scrollTo(scrollState.maxValue)
        }
    }

    // The order request needs both the record id and the user. If either is still null when the
    // dialog opens, no order is created and paymentIntent stays as it was.
    LaunchedEffect(showSignDocsDialog) {
        if (showSignDocsDialog && idr != null && user != null)
            consentModel.createInternetReceptionOrder(user!!, idr!!)
    }

    // The confirm callback does nothing until consentModel has produced a paymentIntent.
    if (showSignDocsDialog) {
        PaymentDialog(
            { signDocsModel.setShowSignDocsDialog(false) },
            {
                // Starting the external payment activity counts as finishing the booking chain, so
                // the record is marked finished and success is reported straight away.
                consentModel.paymentIntent?.let {
                    paymentStarted = true
                    // Refreshes the app lock's activity time before leaving for the payment
                    // screen.
                    LockManager.getInstance().appLock.setLastActiveMillis()
                    activity.startActivity(it)
                    model.setRecordFinished()
                    onRecordChainSuccess(formattedDateTime)
                }
            },
        )
    }

    // Remembered once so that the system back and the header back share one lambda. It resets the
    // consent state and the confirmation flags before leaving, so that returning to this page
    // starts clean.
    val localOnBack = remember {
        {
            consentModel.reset()
            model.setUserAtConfirmationPage(false)
            model.setRecordConfirmedByUser(false)
            model.setRecordFinished(false)
            onBack()
        }
    }

    // Intercepts system back so it goes through the same reset as the header arrow.
    BackHandler {
        localOnBack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 10.dp)
            .verticalScroll(scrollState),
    ) {
        // The trailing lambda makes the header's back action use the same reset path.
        RecordPageHeader(
            pageIndex,
            "Подтверждение записи",
        ) { localOnBack() }
        Column(
            modifier = Modifier.padding(horizontal = 15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            Column(
                modifier = Modifier
                    .shadow(3.dp, shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)))
                    .padding(start = 3.dp, top = 4.dp, end = 3.dp, bottom = 1.dp)
                    .border(
                        1.dp,
                        colorResource(R.color.colorPrimary),
                        RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
                    )
                    .padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Weight 0.7 gives the branch name most of the row, and the date item takes
                    // its natural width.
                    InfoItem("Клиника:", branch?.name ?: "", Modifier.weight(0.7f))
                    InfoItem("Дата:", formattedDateTime)
                }
                if (doctor?.recordWithoutTime == true)
                    InfoText(
                        "Для согласования времени приема с Вами свяжется администратор медицинского центра",
                        modifier = Modifier.fillMaxWidth(),
                    )
                InfoItem("Врач:", worker?.name ?: "")
                InfoItem("Специальность:", doctor?.name ?: "")
                // The check uses allServices and not the services list, so while the lines are
                // still being built the block can render empty instead of showing the placeholder.
                InfoItem("Услуги:") {
                    if (allServices?.isNotEmpty() == true) {
                        Column {
                            services.forEach {
                                InfoText(it)
                            }
                        }
                    } else {
                        InfoText("Не выбраны")
                    }
                }
            }

            // sumDiscount is the amount shown as payable and sumTotal the full price. Nothing is
            // shown unless both are known and the payable sum is positive.
            if (sumTotal != null && sumDiscount != null && sumDiscount!! > 0) {
                val total = sumTotal!!
                val discount = sumDiscount!!
                // The difference appears only when the payable sum is below the total; for
                // example, total 2000.0 and sumDiscount 1500.0 give "1500.00 ₽" plus a difference
                // of "500.00 ₽", while equal sums show no parenthetical.
                val discountString = if (discount < total)
                    " (скидка ${String.format(Locale.US, "%.2f", total - discount)} ₽)" else ""
                Text(
                    text = "К оплате ${String.format(Locale.US, "%.2f", discount)} ₽" + discountString,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 3.dp),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
            if (worker?.onlyPrepaid == true) {
                InfoText(
                    "Запись к выбранному врачу возможна только при условии предоплаты",
                    Modifier.fillMaxWidth(),
                    TextAlign.Center,
                )
            }
            if (errorMessage != null) {
                PrimaryTextError(errorMessage!!)
            }
        }
        Spacer(Modifier.height(10.dp))
        Spacer(Modifier.weight(1f))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Shown until createRecord yields idr. After that, the payment panel or the automatic
            // confirmation in the idr effect takes over. Prepaid-only workers never see this
            // button.
            if (idr == null && (worker == null || worker?.onlyPrepaid != true) && !paymentStarted) {
                // Кнопка подтвердить запись
                PrimaryButtonSmall(
                    "Подтвердить",
                    Modifier.align(Alignment.Center),
                    enabled = errorMessage == null,
                    onClick = {
                        createModel.createRecord()
                    },
                )
            } else if (worker?.onlyPrepaid == true) {
                // Предоплата
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Prepaid-only flow: the same button first creates the record, which
                    // auto-confirms with PayNow in the idr effect, and if the record is already
                    // confirmed, it only repeats the sign request.
                    PaymentButton(
                        "Оплатить онлайн",
                        Modifier.fillMaxWidth(0.6f),
                        !paymentStarted && !paymentLater,
                        {
                            // isConfirmed decides whether the record still needs creating;
                            // repeating creation after confirmation would start the chain again.
                            if (!isConfirmed) {
                                createModel.createRecord()
                            } else {
                                signDocsModel.onSignRequest()
                            }
                        },
                    )
                    if (hasActiveDMSPolicy == true)
                        PaymentButton(
                            "Оплата за счёт ДМС",
                            Modifier.fillMaxWidth(0.6f),
                            !paymentStarted && !paymentLater,
                            {
                                // Both flags are set before the call. paymentUseDMS makes the idr
                                // effect pick PayByDMS, and paymentLater raises the overlay until
                                // errorMessage changes.
                                paymentLater = true
                                paymentUseDMS = true
                                if (!isConfirmed) {
                                    createModel.createRecord(PaymentType.DMS)
                                } else {
                                    createModel.confirmRecord(PaymentMethod.PayByDMS)
                                }
                            },
                        )
                }
            }

            // Payments
            androidx.compose.animation.AnimatedVisibility(
                visible = showPayments,
                enter = slideInVertically { it },
                exit = slideOutVertically { it },
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Numbered one past the confirmation header, as the next step of the booking.
                    RecordPageHeader(
                        pageIndex + 1,
                        "Выберите способ оплаты",
                        false,
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 15.dp, top = 15.dp, end = 15.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Asked on each recomposition, not collected as state, so the button
                        // reflects the value at the time this panel recomposes.
                        if (createModel.isOnlinePaymentEnabled()) {
                            PaymentButton(
                                "Оплатить онлайн",
                                Modifier.fillMaxWidth(0.6f),
                                !paymentStarted && !paymentLater,
                                {
                                    // When already confirmed, only the sign request is repeated;
                                    // otherwise confirming with PayNow leads to signing through
                                    // the isConfirmed effect.
                                    if (isConfirmed) {
                                        signDocsModel.onSignRequest()
                                    } else {
                                        createModel.confirmRecord(PaymentMethod.PayNow)
                                    }
                                },
                            )
                        }
                        // Always offered once the panel is visible, whatever the online or DMS
                        // settings are.
                        PaymentButton(
                            "Оплатить в клинике",
                            Modifier.fillMaxWidth(0.6f),
                            !paymentStarted && !paymentLater,
                            {
                                // Raising paymentLater first shows the overlay and disables all
                                // payment buttons while confirmation runs.
                                paymentLater = true
                                createModel.confirmRecord(PaymentMethod.PayLater)
                            },
                        )
                        if (hasActiveDMSPolicy == true)
                            PaymentButton(
                                "Оплата за счёт ДМС",
                                Modifier.fillMaxWidth(0.6f),
                                !paymentStarted && !paymentLater,
                                {
                                    paymentLater = true
                                    paymentUseDMS = true
                                    createModel.confirmRecord(PaymentMethod.PayByDMS)
                                },
                            )
                    }
                }
            }

            // Loading overlay that swallows clicks while busy
            if (isLoading || paymentLater || (useDMSPolicies && hasActiveDMSPolicy == null)) {
                // The click handler is empty and has no indication, so the translucent layer
                // silently takes every touch on the buttons beneath it.
                val interactionSource = remember { MutableInteractionSource() }
                Row(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.White.copy(alpha = 0.6f))
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                        ) { },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LoadingIndicator(Modifier.size(40.dp))
                }
            }
        }
    }
}
