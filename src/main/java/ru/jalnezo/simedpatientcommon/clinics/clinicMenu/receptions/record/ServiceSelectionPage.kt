/*
 * This is the service-selection step of a reception booking flow. ServiceSelectionPage loads the
 * offered services once and restores earlier or predefined choices that are still offered. It
 * keeps the chosen ids in a state list, and the page and the shared activity-scoped view model
 * work from that list. Each change in the number of selected ids recomputes the longest
 * preparation time, which drives a warning and whether Next is enabled. Next either stores the
 * chosen services in the view model and advances, or first opens ServicePrepareDialog for services
 * that carry a preparation message. Both back paths clear the view model's selection and
 * no-services flag before calling onBack.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import java.util.Locale

/**
 * Shows the given services in a full-width dialog card, capped at two thirds of the screen height
 * (a 900dp screen gives at most 600dp). The content builder receives a ready flag that turns true
 * two seconds after the dialog first enters composition.
 */
@Composable
fun ServicePrepareDialog(
    services: List<ServiceModel>,
    onDismiss: () -> Unit,
    onAccept: () -> Unit
) {
    val ready = remember { mutableStateOf(false) }

    // Keyed on Unit, so the wait runs once per time the dialog enters composition; closing and
    // reopening it starts a fresh 2000 ms wait with ready back at false.
    LaunchedEffect(Unit) {
        delay(2000)
        ready.value = true
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 2 / 3).dp)
        ) {
            // The builder returns a lambda with a receiver, which is invoked here with the Card's
            // column scope as that receiver.
            servicePrepareDialogContent(services, onAccept, ready)(this)
        }
    }
}

/**
 * The label of the preparation dialog's accept button.
 */
internal fun understoodButtonLabel(): @Composable RowScope.() -> Unit = {
    Text("Понятно", fontSize = dimensionResource(R.dimen.default_text_size).value.sp)
}

/**
 * Clicking anywhere on the row toggles the item by passing the negation of the current checked
 * value, with no ripple; the checkbox itself passes its own new value. Both routes report through
 * the same callback, and the caller owns the checked state.
 */
@Composable
internal fun ServiceItem(
    service: ServiceModel,
    checked: Boolean,
    onCheckedChange: (ServiceModel, Boolean) -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(indication = null, interactionSource = interactionSource) {
                onCheckedChange(service, !checked)
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = {
                onCheckedChange.invoke(service, it)
            },
            colors = CheckboxDefaults.colors(
                checkedColor = colorResource(id = R.color.colorPrimary)
            )
        )
        Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_control_padding)))
        // A positive price is appended with two decimals and a dot separator forced by Locale.US,
        // so 1500.5 shows as "Name - 1500.50 ₽". A zero or negative price shows only the name.
        Text(
            (if (service.price > 0)
                "${service.name} - ${String.format(Locale.US, "%.2f", service.price)} ₽"
            else
                service.name)!!
        )
    }
}

/**
 * Requires LocalContext to be a ComponentActivity, or the cast throws. The view model is scoped to
 * the activity so that selections survive moving between booking pages.
 */
@Composable
fun ServiceSelectionPage(
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    val activity = LocalContext.current as ComponentActivity
    val viewModel: ReceptionRecordViewModel = viewModel(activity)

    val apiService = remember { ApiClient.getService(activity) }

    // Kept as a State object as well as delegated, so the list can be passed on as state. Null
    // means the list is still loading or failed to load.
    val servicesState = remember { mutableStateOf<List<ServiceModel>?>(null) }
    var services by servicesState
    var servicesError by remember { mutableStateOf<String?>(null) }
    // Holds service ids in the order they were added.
    val selectedServices = remember { mutableStateListOf<Int>() }

    // Maps ids back to models. It throws if services is null or an id is missing, so callers rely
    // on ids having been added only from the loaded list.
    val getSelectedServices = remember {
        { -> selectedServices.map { id -> services!!.find { it.id == id }!! } }
    }
    // Shared by the system back gesture and the header action, so both paths clear the stored
    // selection the same way.
    val resetSelectionOnBack = remember {
        { ->
            viewModel.setSelectedServices(null)
            viewModel.setNoServicesFlag(false)
            onBack()
        }
    }

    BackHandler(onBack = resetSelectionOnBack)

    // Runs once per page entry. A negative worker id is clamped to 0 before the request, so -1 is
    // sent as 0.
    LaunchedEffect(Unit) {
        try {
            val loadedServices = with(viewModel) {
                apiService.getServices(
                    medorgId = clinicId.value,
                    doctId = doctorId.value,
                    branchId = branchId.value,
                    workId = workerId.value.coerceAtLeast(0),
                    receptionKind = receptionKind,
                    serviceKind = serviceKind
                )
            }
            services = loadedServices

            // Keep only previously chosen services that are still offered
            viewModel.selectedServices.value?.forEach { selected ->
                if (loadedServices.find { it.id == selected.id } != null)
                    selectedServices.add(selected.id)
            }
            // Predefined services are applied only when no earlier selection survived the
            // filtering above.
            if (selectedServices.isEmpty()) {
                viewModel.predefinedValues.services?.forEach { predefined ->
                    if (loadedServices.find { it.id == predefined.id } != null)
                        selectedServices.add(predefined.id)
                }
            }
        } catch (ex: Exception) {
            // On any failure services stays null and this message takes priority over the loading
            // indicator below.
            servicesError = "Невозможно загрузить список услуг. Попробуйте повторить позднее."
            Log.e("ServiceSelection", ex.toString())
        }
    }
    val currentPageIndex = remember { viewModel.currentPageIndex }
    val selectedWorker by viewModel.selectedWorker.collectAsState()
    val allowWithoutServices = remember {
        SettingsManager.getBooleanOption(
            activity,
            viewModel.clinicId.value,
            SettingType.AllowRecordWithoutServices,
            true
        )
    }

    var needPrepare by remember { mutableStateOf(false) }
    var needPrepareMessage by remember { mutableStateOf<AnnotatedString?>(null) }
    var showPrepareDialog by remember { mutableStateOf(false) }
    var prepareDialogAutoNext by remember { mutableStateOf(false) }
    val selectedServicesWithPrepare = remember { mutableStateListOf<ServiceModel>() }
    var nextBtnEnabled by remember { mutableStateOf(false) }

    // Reruns whenever the number of selected ids changes. foldRight walks from the end and keeps a
    // strictly larger day_to_prepare, so on a tie the later item wins: for [A(3), B(3)] the result
    // is (3, B).
    LaunchedEffect(selectedServices.size) {
        val (maxDays, maxService) = getSelectedServices()
            .foldRight(0 to null as ServiceModel?) { model, (previousDays, previousService) ->
                if (model.day_to_prepare > previousDays)
                    model.day_to_prepare to model
                else
                    previousDays to previousService
            }
        // A warning shows when preparation takes at least as many days as remain before the
        // reception. For example, maxDays 3 with daysToReception 2 warns, and the earliest date is
        // today plus 4 days.
        if (maxDays > 0 && maxDays >= viewModel.daysToReception) {
            val date = DateTimeHelper.fromTimestamp(
                DateUtils.getCurrentDate().time + (maxDays + 1) * MSECS_IN_DAY
            )

            needPrepareMessage = buildAnnotatedString {
                append("Процедура ${maxService?.name} требует проведения ")
                if (maxService?.message_to_prepare != null) {
                    // The "details" annotation carries the service id, so only services with a
                    // preparation message get a tappable phrase.
                    pushStringAnnotation("details", maxService.id.toString())
                    withStyle(
                        style = SpanStyle(
                            color = Color(
                                ContextCompat.getColor(
                                    activity,
                                    R.color.colorPrimary
                                )
                            )
                        )
                    ) { append("специальной подготовки") }
                    pop()
                } else {
                    append("специальной подготовки")
                }

                append(". Записаться на нее можно не ранее ${date.weeklyDate}.")
            }
            needPrepare = true
            // While a preparation warning shows, Next stays enabled only if no reception date has
            // been chosen yet.
            nextBtnEnabled = viewModel.selectedReceptionRecordDate.value == null
        } else {
            needPrepare = false
            // Without a warning, Next needs at least one selected service.
            nextBtnEnabled = selectedServices.isNotEmpty()
        }
    }

    // The same dialog serves two purposes. Opened from the warning link it only informs. Opened
    // from Next, accepting it also saves the selection and advances, but only if Next is still
    // enabled.
    if (showPrepareDialog) {
        ServicePrepareDialog(
            selectedServicesWithPrepare,
            onDismiss = {
                showPrepareDialog = false
            },
            onAccept = {
                showPrepareDialog = false
                if (prepareDialogAutoNext && nextBtnEnabled) {
                    viewModel.setSelectedServices(getSelectedServices())
                    onNext()
                }
            }
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 10.dp)
    ) {
        RecordPageHeader(
            currentPageIndex, "Выбор услуг",
            onActionClick = resetSelectionOnBack
        )
        // Shown only when the clinic setting allows it and the selected worker is explicitly not
        // prepaid-only; a null worker hides the button.
        if (allowWithoutServices && selectedWorker?.onlyPrepaid == false) {
            SecondaryButton(
                text = "Выбрать услугу позже",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 16.dp),
                enabled = true,
                onClick = {
                    viewModel.setSelectedServices(arrayListOf())
                    viewModel.setNoServicesFlag(true)
                    onNext()
                }
            )
        }
        Box(modifier = Modifier.weight(0.9f)) {
            // The branch order matters: an error wins over loading, and loading wins over the
            // list. By the third branch services is non-null, so the check passes only for a
            // non-empty list.
            when {
                servicesError != null -> PrimaryTextError(servicesError!!)
                services == null -> FullScreenLoadingIndicator()
                services?.isEmpty() != true -> CompositionLocalProvider(
                    // Compact checkboxes without the minimum touch target padding
                    LocalMinimumInteractiveComponentEnforcement provides false
                ) {
                    ServiceSelectionContent(servicesState, selectedServices)()
                }
                else -> PlaceholderText(
                    "Нет доступных услуг",
                    Modifier
                        .fillMaxSize()
                        .wrapContentSize()
                )
            }
        }
        AnimatedVisibility(visible = needPrepare) {
            // needPrepareMessage is always set before needPrepare becomes true and is never
            // cleared afterwards, so it is non-null whenever this text is visible, including
            // during the exit animation.
            ClickableText(
                text = needPrepareMessage!!,
                modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
                style = TextStyle(color = colorResource(id = R.color.colorWarning)),
                onClick = {
                    val annotation =
                        needPrepareMessage!!.getStringAnnotations("details", it, it)
                            .firstOrNull()

                    if (annotation != null) {
                        // The annotation range is checked at the tapped offset, so only taps
                        // inside the highlighted phrase open the dialog, and it opens for that
                        // single service.
                        val serviceId = annotation.item.toInt()
                        val service = services?.find { it.id == serviceId }
                        if (service != null) {
                            selectedServicesWithPrepare.clear()
                            selectedServicesWithPrepare.add(service)
                            showPrepareDialog = true
                            prepareDialogAutoNext = false
                        }
                    }
                }
            )
        }
        // Only services that have a preparation message go into the dialog. Services with only a
        // nonzero day_to_prepare affect the warning but never block here.
        PrimaryButtonSmall(
            text = "Далее",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = nextBtnEnabled,
            onClick = {
                services?.let { _ ->
                    val selected = getSelectedServices()

                    selectedServicesWithPrepare.clear()
                    selectedServicesWithPrepare.addAll(selected.filter {
                        it.message_to_prepare != null
                    })

                    // With nothing to show, the selection is stored and the flow advances right
                    // away. Otherwise the dialog opens with auto-advance set, so accepting it
                    // completes the step.
                    if (selectedServicesWithPrepare.isEmpty()) {
                        viewModel.setSelectedServices(selected)
                        onNext()
                    } else {
                        showPrepareDialog = true
                        prepareDialogAutoNext = true
                    }
                }
            }
        )
    }
}
