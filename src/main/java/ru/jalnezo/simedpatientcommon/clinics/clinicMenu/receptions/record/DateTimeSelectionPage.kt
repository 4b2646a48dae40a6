/*
 * Renders the date-and-time step of the reception booking flow: a pager of weeks whose pages each
 * load their own free slots, a row of time chips for the chosen day, and a button that stores the
 * choice in the shared ReceptionRecordViewModel. DateTimeSelectionPageContent works out the
 * starting week, scrolls the pager there and passes an isReady flag down. Each WeekView fetches
 * its week's schedule once that flag allows it and reports the chosen day's cells back through
 * onDateSelect, which fills weekTimes. The outer DateTimeSelectionPage adds the header and clears
 * the stored date and time when the user goes back.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * 24 h × 60 min × 60 s × 1000 ms; MSECS_IN_WEEK below is seven times this, 604800000.
 */
const val MSECS_IN_DAY = 86400000L
const val MSECS_IN_WEEK = 604800000L

/**
 * Plain millisecond offset with no calendar handling; used for the request's end date, which comes
 * out exactly one week after the start.
 */
private fun getFutureDate(date: Date, ms: Long): Date {
    return Date(date.time + ms)
}

/**
 * Normalises the shifted time through DateUtils.getDateDay, so the result can be compared by
 * equality with the day keys in WeekView.
 */
private fun getFutureDay(date: Date, days: Int): Date {
    return DateUtils.getDateDay(Date(date.time + days * MSECS_IN_DAY))
}

/**
 * Builds a chip label from a Russian-locale "weekday, day-month" format and drops a trailing
 * period. It then upper-cases the first letter after the dash and trims the month part to three
 * characters. For example, if the text after the dash has four characters, length - indexOfDash is
 * 5, which is more than 4, so one character is deleted.
 */
private fun getWeeklyDateString(date: Date): String {
    val locale = Locale("ru", "RU")
    val simplifiedDate = SimpleDateFormat("EEE, dd-MMM", locale).format(date).removeSuffix(".")
    return StringBuilder(simplifiedDate).apply {
        val indexOfDash = indexOf('-')
        if (indexOfDash > 0) {
            val indexOfNextChar = indexOfDash + 1
            setCharAt(indexOfNextChar, get(indexOfNextChar).uppercaseChar())
            if (this.length - indexOfDash > 4) {
                deleteCharAt(this.length - 1)
            }
        }
    }.toString()
}

/**
 * One chip style shared by the day chips and the time chips: the primary colour for the border and
 * the selected fill, and white for the selected label.
 */
@Composable
internal fun DateTimeChip(
    enabled: Boolean = true,
    selected: Boolean = false,
    label: String,
    onClick: () -> Unit
) {
    val border = FilterChipDefaults.filterChipBorder(
        enabled = enabled,
        selected = selected,
        borderColor = colorResource(R.color.colorPrimary)
    )
    val colors = FilterChipDefaults.filterChipColors(
        selectedContainerColor = colorResource(R.color.colorPrimary),
        selectedLabelColor = colorResource(R.color.colorWhite)
    )
    val shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))

    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text = label,
                fontWeight = FontWeight.Normal,
                fontSize = 14.sp
            )
        },
        enabled = enabled,
        shape = shape,
        colors = colors,
        border = border
    )
}

/**
 * Shows seven day chips for the week that starts at date and loads that week's free cells once.
 * The chips are enabled only for days that have at least one free cell. freeDates and freeCells
 * are local to the page, so each pager page keeps its own results.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun WeekView(
    date: Date,
    service: ApiService,
    model: ReceptionRecordViewModel,
    isLoading: Boolean,
    isVisible: Boolean,
    selectedDate: Date?,
    onDateSelect: (Date, List<DateTimeReceptionRecordCell>) -> Unit,
    onError: (String?) -> Unit
) {
    // Holds the same keys as freeCells. The enabled check reads this list, and the click handler
    // relies on any enabled day being present in freeCells.
    val freeDates = remember { mutableStateListOf<Date>() }
    val freeCells = remember { mutableStateMapOf<Date, List<DateTimeReceptionRecordCell>>() }
    // Starts as true so the spinner shows until the load effect reaches its finally block, which
    // is the only place it becomes false.
    var isDatesLoading by remember { mutableStateOf(true) }

    // Runs after this week finishes loading and again whenever the page becomes current. If the
    // selectedDate captured at launch falls inside [date, date + one week), it re-sends that day's
    // cells. This restores the time list when the user pages back to the week holding the
    // selection.
    LaunchedEffect(isDatesLoading, isVisible) {
        if (isVisible && !isDatesLoading) {
            if (selectedDate != null && (selectedDate.time - date.time in 0 until MSECS_IN_WEEK)) {
                freeCells[selectedDate]?.let { list ->
                    onDateSelect(selectedDate, list)
                }
            }
        }
    }

    // Waits until the parent marks the page ready, then loads once. Returning inside the try still
    // runs finally, so skipped weeks also stop the spinner.
    LaunchedEffect(isLoading) {
        if (isLoading) {
            return@LaunchedEffect
        }
        try {
            // Weeks starting more than seven days before now are not requested; all their chips
            // stay disabled.
            if (date.time < Date().time - MSECS_IN_WEEK) {
                return@LaunchedEffect
            }
            val response = service.getWorkerCellsForServices(
                GetWorkerCellsForServicesRequest(
                    medorg_id = model.clinicId.value,
                    branch_id = model.branchId.value,
                    worker_id = model.workerId.value,
                    doctor_id = model.doctorId.value,
                    reception_kind = model.receptionKind,
                    services = model.selectedServices.value?.map { it.id } ?: emptyList(),
                    date_start = DateUtils.toString(date),
                    date_end = DateUtils.toString(getFutureDate(date, MSECS_IN_WEEK))
                )
            )
            // A failed response shows the server's message, and a later successful load clears it
            // through onError(null).
            if (!response.success) {
                onError(response.message)
                return@LaunchedEffect
            }
            onError(null)
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Only the first worker's schedule is read. An empty workers list throws
            // IndexOutOfBoundsException, which is caught below and leaves the week empty.
            freeCells.clear()
            response.workers[0].schedule.forEach { workerSchedule ->
                val freeWorkerScheduleCells =
                    workerSchedule.cells.filter { it.free }
                if (freeWorkerScheduleCells.isNotEmpty()) {
                    // Cells for the same date are appended to what is already stored, so two
                    // schedule entries with one date end up as one merged list. A date the format
                    // cannot parse throws and falls into the generic error branch.
                    freeCells[simpleDateFormat.parse(workerSchedule.date)!!] =
                        freeCells[simpleDateFormat.parse(workerSchedule.date)!!].orEmpty() +
                                freeWorkerScheduleCells
                }
            }
            freeDates.clear()
            freeDates.addAll(freeCells.keys)
        } catch (e: IndexOutOfBoundsException) {
            // A week without a schedule is not reported as an error
        } catch (e: CancellationException) {
            // Cancellation is not reported as an error
        } catch (e: Exception) {
            onError("Не удалось загрузить расписание. Пожалуйста, повторите попытку позднее")
        } finally {
            isDatesLoading = false
        }
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Seven chips, offsets 0 through 6 from the week start.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (i in 0..6) {
                val weeklyDate = getFutureDay(date, i)
                DateTimeChip(
                    enabled = freeDates.contains(weeklyDate),
                    selected = selectedDate == weeklyDate,
                    label = getWeeklyDateString(weeklyDate),
                    onClick = {
                        onDateSelect(weeklyDate, freeCells[weeklyDate]!!)
                    }
                )
            }
        }
        // The spinner overlays the chips while the parent is not ready or this week is still
        // loading.
        if (isLoading || isDatesLoading) {
            LoadingIndicator(
                modifier = Modifier.size(40.dp)
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DateTimeSelectionPageContent(onNext: () -> Unit) {
    // The view model is scoped to the activity, so the previous and next booking pages share the
    // same clinic, doctor, service and selection state; a host that is not a ComponentActivity
    // throws here.
    val context = LocalContext.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    val model = viewModel<ReceptionRecordViewModel>(context)
    val apiService = remember { ApiClient.getService(context) }
    // Page 50 of 100 is the current week
    val pagerState = rememberPagerState(initialPage = 50) { 100 }
    // The times for the currently selected day. WeekView fills it through onDateSelect, and a page
    // change empties it.
    val weekTimes = remember {
        mutableStateListOf<DateTimeReceptionRecordCell>()
    }
    var selectedDate by remember { mutableStateOf<Date?>(null) }
    val predefinedDate by model.selectedReceptionRecordDate.collectAsState()
    var noFreeDates by remember { mutableStateOf(false) }
    var isReady by remember { mutableStateOf(false) }
    var selectedTime by remember { mutableStateOf<DateTimeReceptionRecordCell?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Read once; when no doctor is selected, a time is required.
    val recordWithoutTime = remember { model.selectedDoctor.value?.recordWithoutTime ?: false }
    val predefinedTime by model.selectedReceptionRecordTime.collectAsState()
    val services by model.selectedServices.collectAsState()
    // Stays true until a predefined time has been matched against the loaded times once, so the
    // restore below happens only one time.
    val hasPredefinedTime = remember { mutableStateOf(!predefinedTime.isNullOrEmpty()) }

    // Chooses the first week to show. It uses the stored date when one exists and otherwise asks
    // the server for the first free day. An empty result list sets noFreeDates, and any other
    // failure shows an error; in both cases the current date is used instead.
    LaunchedEffect(Unit) {
        val firstDate = try {
            if (predefinedDate.isNullOrEmpty()) {
                apiService.getFirstFreeDayForWorkerAndServices(
                    FreeDaysAllMedicByWorkersForServicesRequest(
                        model.clinicId.value,
                        model.branchId.value,
                        model.doctorId.value,
                        model.workerId.value,
                        model.receptionKind,
                        model.selectedServices.value?.map { it.id } ?: emptyList())
                ).WorkerWorkingDaysList[0].WorkingDayList[0].FreeDay.let {
                    DateUtils.fromString(it)
                }
            } else {
                DateUtils.fromString(predefinedDate!!)
            }
        } catch (e: IndexOutOfBoundsException) {
            noFreeDates = true
            DateUtils.getCurrentDate()
        } catch (e: Exception) {
            errorText =
                "Не удалось загрузить расписание. Пожалуйста, повторите попытку позднее."
            DateUtils.getCurrentDate()
        }
        // minRecordDate, when set, pushes the start later. For example, if the first free day is
        // the 3rd and the minimum is the 10th, the 10th is used.
        val earliestDate = model.minRecordDate?.let {
            maxOf(it.toDate(), firstDate)
        } ?: firstDate
        val firstWeekDate = DateUtils.getFirstDayOfWeek(earliestDate)
        // Whole weeks between the target week and the current week. A target week starting two
        // weeks later gives 1209600000 / 604800000 = 2, so the pager scrolls to page 52.
        val firstWeekIndex =
            ((firstWeekDate.time - DateUtils.getFirstDayOfWeek().time) / MSECS_IN_WEEK).toInt()
        if (firstWeekIndex != 0) {
            pagerState.animateScrollToPage(100 / 2 + firstWeekIndex)
        }
        // With a stored date, only selectedDate is set here and isReady comes from the
        // settled-page collector. Clearing the time list is skipped until then, so the stored time
        // can still be restored.
        if (!predefinedDate.isNullOrEmpty()) {
            selectedDate = DateUtils.fromString(predefinedDate!!)
        } else {
            isReady = true
        }
    }

    // Once ready, every change of the current page drops the chosen time and the time list.
    // selectedDate is kept, and WeekView re-sends it if its week comes back into view.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect {
            if (isReady) {
                selectedTime = null
                weekTimes.clear()
            }
        }
    }

    // snapshotFlow also emits the initial settled page, so this sets isReady on its first value as
    // well as after each scroll settles.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect {
            isReady = true
        }
    }

    // Keyed on a copy of the list so the effect restarts whenever its contents change. It selects
    // the first predefined cell when a loaded cell has the same date and start time.
    LaunchedEffect(weekTimes.toList()) {
        if (hasPredefinedTime.value && !predefinedTime.isNullOrEmpty()) {
            weekTimes.forEach {
                if (it.date == predefinedTime!![0].date
                    && it.time_start == predefinedTime!![0].time_start
                ) {
                    selectedTime = predefinedTime!![0]
                    hasPredefinedTime.value = false
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .padding(bottom = 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "Выберите дату и время, на которое вы желаете записаться на приём:",
            modifier = Modifier.padding(horizontal = 15.dp),
            color = colorResource(R.color.colorBlackText)
        )
        // Set by the first-date lookup or by any WeekView, and cleared by a WeekView's next
        // successful load.
        errorText?.let {
            PrimaryTextError(
                text = it,
                modifier = Modifier.padding(horizontal = 15.dp)
            )
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Arrow buttons move one page, the same step as a swipe; the current-page
                // collector then clears the time selection.
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(pagerState.currentPage - 1)
                        }
                    }
                ) {
                    Icon(imageVector = Icons.AutoMirrored.Default.KeyboardArrowLeft, "")
                }
                PrimaryText(
                    text = "Дата:",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp)
                )
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(pagerState.currentPage + 1)
                        }
                    }
                ) {
                    Icon(imageVector = Icons.AutoMirrored.Default.KeyboardArrowRight, "")
                }
            }
            // beyondViewportPageCount = 1 also composes the neighbouring weeks, so their WeekViews
            // start loading before they are shown. isVisible tells each page whether it is the
            // current one.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth(),
                beyondViewportPageCount = 1
            ) { page ->
                val date =
                    DateUtils.getFirstDayOfWeek(
                        Date(
                            Date().time +
                                    (page - (100 / 2)) * MSECS_IN_WEEK
                        )
                    )
                // isLoading is the inverse of isReady, so no week loads until the starting page
                // has been chosen.
                WeekView(
                    date = date,
                    service = apiService,
                    model = model,
                    isLoading = !isReady,
                    isVisible = page == pagerState.currentPage,
                    selectedDate = selectedDate,
                    onDateSelect = { date, times ->
                        selectedDate = date
                        if (isReady) {
                            // Before the page is ready the time is kept, so a predefined time
                            // restored during setup is not wiped when WeekView re-sends the stored
                            // date.
                            selectedTime = null
                        }
                        weekTimes.clear()
                        weekTimes.addAll(times)
                    },
                    onError = { errorText = it }
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
        ) {
            // The branches are checked in order: no free dates, a selected date before the allowed
            // minimum, the time picker, and otherwise the notice for bookings without a time.
            if (noFreeDates) {
                PrimaryText(
                    text = "Записи на ближайшее время нет",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            } else if (!model.isDateAllowed(selectedDate)) {
                // Names the service only when exactly one is selected; zero, several or null fall
                // back to the generic wording.
                val sName = services?.let {
                    if (it.size != 1) "выбранные услуги" else it[0].name
                } ?: "выбранные услуги"
                PrimaryTextError(
                    text = "Записаться на $sName можно не ранее ${model.minRecordDate?.getWeeklyDate()}",
                    modifier = Modifier.padding(5.dp),
                    textAlign = TextAlign.Center
                )
            } else if (!recordWithoutTime) {
                PrimaryText(
                    "Время:",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    fontWeight = FontWeight.Bold
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // An empty list means either no day has been chosen yet or the page has just
                    // changed.
                    if (weekTimes.isEmpty()) {
                        PlaceholderText(text = "Выберите дату")
                    } else {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            for (time in weekTimes) {
                                DateTimeChip(
                                    selected = selectedTime == time,
                                    label = time.time_start,
                                    onClick = { selectedTime = time }
                                )
                            }
                        }
                    }
                }
            } else {
                PrimaryText(
                    text = "Для согласования времени приема с Вами свяжется" +
                            " администратор медицинского центра",
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f))
        // A date is always required; a time is required only when the doctor does not allow
        // booking without one.
        val isAllowed = selectedDate != null &&
                (recordWithoutTime || selectedTime != null)
        PrimaryButtonSmall(
            text = "Далее",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = isAllowed,
            onClick = {
                model.setSelectedReceptionDate(DateUtils.toString(selectedDate!!))
                if (recordWithoutTime) {
                    // Bookings without a time still need a cell. This one carries the date, empty
                    // time fields, true for the free field and the currently selected branch's id.
                    val time =
                        DateTimeReceptionRecordCell(
                            DateUtils.toString(selectedDate!!),
                            "",
                            "",
                            true,
                            model.selectedBranch.value!!.id
                        )
                    model.setSelectedTimeList(listOf(time))
                } else {
                    // The branch is taken from the chosen cell, replacing the branch previously
                    // stored in the model.
                    model.setSelectedTimeList(listOf(selectedTime!!))
                    model.setBranchId(selectedTime!!.branch_id)
                }
                onNext()
            }
        )
    }
}

@Composable
fun DateTimeSelectionPage(
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    // Uses the same activity-scoped model instance as the content below.
    val context = LocalContext.current as ComponentActivity
    val model = viewModel<ReceptionRecordViewModel>(context)
    // Captured once when first composed, so the header keeps the index it had on entry.
    val currentPageIndex = remember { model.currentPageIndex }
    // A single back action for both the system back gesture and the header action. It clears the
    // stored date and time before leaving, so returning to this step does not restore the old
    // choice.
    val _onBack = remember {
        {
            model.setSelectedReceptionDate(null)
            model.setSelectedTimeList(null)
            onBack()
        }
    }

    BackHandler {
        _onBack()
    }

    Column(
        modifier = Modifier
    ) {
        RecordPageHeader(
            currentPageIndex,
            "Выбор даты и времени",
            onActionClick = _onBack
        )
        DateTimeSelectionPageContent(onNext)
    }
}
