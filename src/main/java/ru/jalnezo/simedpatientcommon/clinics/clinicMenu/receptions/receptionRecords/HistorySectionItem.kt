package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType

/**
 * userRecords must hold a value while this section is composed; each !! read throws otherwise.
 */
fun LazyListScope.historySection(
    userRecords: State<UserRecords?>,
    items: List<ReceptionRecord>,
    useMedicalRecords: Boolean,
    onListItemClick: (useMedicalRecords: Boolean, receptionId: Long) -> Unit,
    onPaymentClick: (useMedicalRecords: Boolean, receptionId: Long) -> Unit,
    onInstallAppForOnlineReception: () -> Unit,
) {
    // Секция approved
    item {
        if (userRecords.value!!.approved.isNotEmpty()) {
            Divider(1.dp)
        }
        SectionHeader("История")
        Divider(1.dp)
    }
    // Ids serve as keys, so they must be unique across the whole lazy list.
    itemsIndexed(
        items = items,
        key = { _, item -> item.id },
        contentType = { _, _ -> null },
    ) { index, item ->
        ReceptionRecordListItem(
            type = ReceptionRecordType.Approved,
            item = item,
            useMedicalRecords = useMedicalRecords,
            onListItemClick = onListItemClick,
            onPaymentClick = onPaymentClick,
            onInstallAppForOnlineReception = onInstallAppForOnlineReception,
        )
        // Divider only between rows, counted by approved.size: with 3 records, rows 0 and 1 get
        // one.
        if (index < userRecords.value!!.approved.size - 1) Divider()
    }
}
