/*
 * Draws one tappable row for a reception record, and tapping anywhere on it reports the record and
 * its type back through onClick. A weighted left column shows, from top to bottom: the date and
 * branch, then either a document name or a doctor with a worker, then an optional discharge
 * marker, the total with payment or cancellation status, the rating, and the online-reception or
 * payment button. A decorative arrow image sits at the right edge. No state is kept; every branch
 * reads only fields of the passed record plus the showDischarge and isPaymentEnabled flags.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText

@Composable
fun ReceptionRecordListItem(
    type: ReceptionRecordType,
    record: ReceptionRecord,
    showDischarge: Boolean,
    onClick: (record: ReceptionRecord, type: ReceptionRecordType) -> Unit,
    onPaymentClick: (record: ReceptionRecord, type: ReceptionRecordType) -> Unit,
    onAppInstallClick: () -> Unit,
    isPaymentEnabled: Boolean = true
) {
    // Статус оплаты
    val isCanceled = record.isCancelled
    val partiallyPaid = record.partiallyPaid
    // The status is built once, before layout. For example, a paid record with partiallyPaid 150.5
    // gives "оплачено 150.50 ₽". If that record is also being cancelled, it becomes "оплачено
    // 150.50 ₽ | В процессе отмены". Locale.US keeps a dot as the decimal separator.
    val paymentStatusText = buildString {
        append(if (record.paymentStatus) {
            // The partial amount is appended only for paid records, and only when it is above
            // zero. Unpaid records always read "не оплачено".
            val partiallyPaidString =
                if (partiallyPaid > 0) String.format(Locale.US, " %.2f ₽", partiallyPaid) else ""
            "оплачено$partiallyPaidString"
        } else "не оплачено")
        // Если отменена или в процессе отмены
        append(
            if (record.processOfCancellation) {
                " | В процессе отмены"
            } else if (isCanceled) {
                // Only internetRecordState values 2, 3 and 4 add a label. Any other value on a
                // cancelled record adds nothing. processOfCancellation is checked first, so it
                // wins over isCanceled.
                when (record.internetRecordState) {
                    2 -> " | Отклонено клиникой".uppercase()
                    3 -> " | Отменено".uppercase()
                    4 -> " | Отменено клиникой".uppercase()
                    else -> ""
                }
            } else ""
        )

    }
    // Padding comes before clickable in the chain, so the 15/10 dp margin lies outside the tap
    // area. The remembered interaction source with a null indication removes the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 15.dp,
                vertical = 10.dp
            )
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                onClick(record, type)
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This is the only weighted child, so it takes all the width left after the arrow image is
        // measured.
        Column(
            modifier = Modifier.weight(0.9f),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
            horizontalAlignment = Alignment.Start,
        ) {
            // Дата и место приема
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(record.dateString)

                Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_control_padding)))

                Text(
                    text = record.branchName,
                    color = colorResource(id = R.color.colorTextSecondary)
                )
            }

            // Тип документа или врач
            if (record.docId != null && record.documentType != 7) {
                // The document name is shown only when docId is set and documentType is not 7.
                // Every other record shows the doctor and worker instead.
                PrimaryBoldText(record.documentName)
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    PrimaryBoldText(record.doctorName)

                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        text = record.workerName,
                        fontSize =
                        16.sp
                    )
                }
            }

            // Выписка
            if (showDischarge && record.hazMedicalData) {
                // The discharge marker needs both the caller's showDischarge flag and medical data
                // on the record.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_emr),
                        contentDescription = null,
                        tint = colorResource(id = R.color.colorPrimary)
                    )
                    Text("Выписка")
                }
            }

            // Статус оплаты
            if (record.sumDiscount > 0.0) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_control_padding)),
                    verticalAlignment = Alignment.Top
                ) {
                    // The total and the paymentStatusText row appear only when sumDiscount is
                    // positive. The status is green when paid and warning-coloured otherwise.
                    Text(
                        text = String.format(Locale.US, "Итого: %.2f ₽", record.sumDiscount),
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = paymentStatusText,
                        color = colorResource(
                            if (record.paymentStatus) R.color.colorGreen else R.color.colorWarning
                        )
                    )
                }
            } else {
                // With no positive sum, no payment status is shown at all. Only a cancellation
                // label appears, without the " | " prefix, and with the same precedence as in
                // paymentStatusText.
                if (record.processOfCancellation) {
                    Text(
                        text = "В процессе отмены",
                        color = colorResource(id = R.color.colorTextSecondary)
                    )
                } else if (isCanceled) {
                    Text(
                        text = when (record.internetRecordState) {
                            2 -> "Отклонено клиникой".uppercase()
                            3 -> "Отменено".uppercase()
                            4 -> "Отменено клиникой".uppercase()
                            else -> ""
                        },
                        color = colorResource(id = R.color.colorWarning)
                    )
                }
            }

            // Рейтинг
            record.review?.rating?.let {
                // The rating bar is skipped when either the review or its rating is null.
                SmallRatingBar(
                    it.toFloat()
                )
            }

            // Кнопка онлайн приема или оплаты
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                // The surrounding provider turns off Material 3's minimum touch-target
                // enforcement, so these buttons keep their own size. The online button needs a
                // non-empty conferenceUrl, and the record must be either paid or have a sum of
                // exactly 0.0.
                if (!record.conferenceUrl.isNullOrEmpty() &&
                    (record.paymentStatus || record.sumDiscount == 0.0)
                ) {
                    StartOnlineReceptionButton(record, onInstallAppClick = onAppInstallClick)
                }

                // This needs unpaid, a positive sum, no cancellation and a payment state other
                // than NotAllow. Because of that, it can never show together with the online
                // button above. isPaymentEnabled only disables the button; it never hides it.
                if (!record.paymentStatus && record.sumDiscount > 0 && !isCanceled && record.getPaymentState() != PaymentState.NotAllow) {
                    PaymentButton(
                        text = "Оплатить",
                        enabled = isPaymentEnabled
                    ) {
                        onPaymentClick(record, type)
                    }
                }
            }
        }

        // The arrow is decorative, so it has no content description and no click handler of its
        // own.
        Image(
            painter = painterResource(id = R.drawable.arr),
            contentDescription = null
        )
    }
}
