/*
 * Supplies a lazy list's history section: a header plus per-index item lambdas for approved
 * records. Rows come from items, but separators are counted against the approved list in
 * userRecords, so both should hold the same records. userRecords.value must be non-null while
 * these compose.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType

@Composable
fun historyRecordsHeader(userRecords: State<UserRecords?>) {
    // Секция approved
    if (userRecords.value!!.approved.isNotEmpty()) {
        // Reached only when approved has records; a null state makes the !! above throw.
        Divider(1.dp)
    }
    SectionHeader("История")
    Divider(1.dp)
}

fun approvedContentType(items: List<ReceptionRecord>): (Int) -> Any? = { null }

/**
 * Renders items[index] as an Approved row with a separator under all but the last: for 3 approved
 * records, indices 0 and 1 get one and index 2 does not.
 */
fun approvedItem(
    items: List<ReceptionRecord>,
    useMedicalRecords: Boolean,
    onListItemClick: (record: ReceptionRecord, recordType: ReceptionRecordType) -> Unit,
    onPaymentClick: (record: ReceptionRecord, recordType: ReceptionRecordType) -> Unit,
    onInstallAppForOnlineReception: () -> Unit,
    userRecords: State<UserRecords?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    ReceptionRecordListItem(
        type = ReceptionRecordType.Approved,
        record = items[index],
        showDischarge = useMedicalRecords,
        onClick = onListItemClick,
        onPaymentClick = onPaymentClick,
        onAppInstallClick = onInstallAppForOnlineReception,
    )
    if (index < userRecords.value!!.approved.size - 1) Divider()
}
