/*
 * Renders one tappable worker row: a round logo, the name, optional specialization, qualification
 * and workWith lines, a prepaid-only notice, a first-free-day line, an optional booking button and
 * a trailing content slot. A LaunchedEffect keyed on the worker's id and its freeDayChecked flag
 * either reuses the freeDay already stored on the worker or asks ApiService for the first free day
 * for the given branch, doctor and services. It then writes that result back into the worker, so a
 * later run takes the stored value instead of calling the API again. Three remembered state values
 * carry the outcome into the UI: the shown text, an error flag that sets its colour, and
 * hasFreeDay, which is passed to the button as isRequired. Tapping the row calls onClick, and the
 * button calls onRecord.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.FreeDaysAllMedicByWorkersResponse
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun WorkerItem(
    worker: WorkerDataModel,
    branchId: Int,
    doctorId: Int,
    api: ApiService,
    services: List<Int> = emptyList(),
    isHighlighted: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(horizontal = 15.dp, vertical = 10.dp),
    onRecord: ((WorkerDataModel) -> Unit)? = null,
    onClick: (WorkerDataModel) -> Unit,
    content: @Composable () -> Unit = ComposableSingletonsWorkerItem.arrowIcon
) {
    val context = LocalContext.current
    // The decoded logo is remembered per workerId, so recomposition does not decode it again, and
    // a new worker object with the same id keeps the old bitmap.
    val logoBitmap = remember(worker.workerId) {
        worker.GetLogo(context, false).asImageBitmap()
    }
    // An empty string means no result yet; the blank check further down shows the loading message
    // in that case.
    var freeDayText by remember { mutableStateOf("") }
    var isFreeDayError by remember { mutableStateOf(false) }
    var hasFreeDay by remember { mutableStateOf(false) }

    // The keys are read at composition, and worker is a plain object rather than state, so setting
    // freeDayChecked below restarts this effect only once the item recomposes with the new value,
    // and then the stored-value branch runs.
    LaunchedEffect(worker.workerId, worker.freeDayChecked) {
        if (worker.freeDayChecked) {
            // In the stored-value branch, a null or blank freeDay means no slot, and hasFreeDay
            // stays false.
            if (worker.freeDay.isNullOrBlank()) {
                freeDayText = "Записи на ближайшее время нет"
            } else {
                freeDayText = "Ближайшая запись на ${worker.freeDay}"
                hasFreeDay = true
            }
        } else {
            // Any exception, including one from the network call, leaves freeDayChecked false, so
            // the next launch of this effect for the worker requests again.
            try {
                val request = FreeDaysAllMedicByWorkersForServicesRequest(
                    worker.medorgId,
                    branchId,
                    doctorId,
                    worker.workerId,
                    0,
                    services
                )
                val response: FreeDaysAllMedicByWorkersResponse = api.getFirstFreeDayForWorkerAndServices(request)
                // Only the first worker entry and its first working day are read. For example,
                // days [[d1, d2]] yield d1, while an empty outer or inner list gives the no-slot
                // message.
                if (response.WorkerWorkingDaysList.isNotEmpty() &&
                    response.WorkerWorkingDaysList[0].WorkingDayList.isNotEmpty()
                ) {
                    val formattedDate = DateUtils.reformatDate(
                        response.WorkerWorkingDaysList[0].WorkingDayList[0].FreeDay
                    )
                    freeDayText = "Ближайшая запись на $formattedDate"
                    hasFreeDay = true
                    // The date is stored already reformatted, so the stored-value branch prints it
                    // as is.
                    worker.freeDay = formattedDate
                } else {
                    freeDayText = "Записи на ближайшее время нет"
                }
                // This is set only after a response is handled, whether or not it had a slot,
                // which marks the worker as fetched.
                worker.freeDayChecked = true
                isFreeDayError = false
            } catch (_: Exception) {
                freeDayText = "Не удалось загрузить расписание"
                isFreeDayError = true
            }
        }
    }

    // Passing this source with a null indication means a tap on the row shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Modifier order matters here: the highlight background comes before the padding, so it also
    // covers the padded area, and clickable comes after it, so the tap area lies inside the
    // padding.
    val rowModifier = Modifier
        .fillMaxWidth()
        .then(
            if (isHighlighted) Modifier.background(Color.LightGray)
            else Modifier
        )
        .padding(contentPadding)
        .clickable(interactionSource = interactionSource, indication = null) {
            onClick(worker)
        }

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 0.9 lets the text column take the width left after content(), and SpaceBetween
        // pushes content() to the right edge.
        Column(
            modifier = Modifier.weight(0.9f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    bitmap = logoBitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .size(45.dp)
                        .clip(CircleShape)
                        .border(
                            1.dp,
                            colorResource(R.color.cardview_shadow_start_color),
                            CircleShape
                        )
                )
                Text(text = worker.GetFIO(), fontSize = 21.sp)
            }
            // Each optional detail line is skipped when its value is null or blank.
            if (!worker.specialization.isNullOrBlank()) {
                Text(text = worker.specialization, fontSize = 15.sp)
            }
            if (!worker.qualification.isNullOrBlank()) {
                Text(
                    text = worker.qualification,
                    color = colorResource(R.color.colorTextSecondary),
                    fontSize = 15.sp
                )
            }
            if (!worker.workWith.isNullOrBlank()) {
                Text(
                    text = worker.workWith,
                    color = colorResource(R.color.colorTextSecondary),
                    fontSize = 13.sp
                )
            }
            if (worker.recordPrepaidOnly) {
                Text(
                    text = "Запись только по предоплате",
                    color = colorResource(R.color.colorTextSecondary)
                )
            }
            // This blank check is true only before the effect has set any text.
            if (freeDayText.isBlank()) {
                Text(text = "Ожидается загрузка")
            } else {
                Text(
                    text = freeDayText,
                    color = if (isFreeDayError) colorResource(R.color.colorWarning)
                    else androidx.compose.ui.graphics.Color.Unspecified
                )
            }
            if (onRecord != null) {
                // Minimum touch-target enforcement is turned off for the button, so it is not
                // enlarged to the minimum interactive size.
                CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                    // fillMaxSize(0.6f) takes 60% of the width and height the column offers, and
                    // isRequired follows whether a free day was found.
                    PrimaryButtonSmall(
                        text = "Записаться на приём",
                        modifier = Modifier.fillMaxSize(0.6f),
                        isRequired = hasFreeDay
                    ) { onRecord(worker) }
                }
            }
        }
        // This trailing slot comes after the weighted column and defaults to
        // ComposableSingletonsWorkerItem.arrowIcon.
        content()
    }
}
