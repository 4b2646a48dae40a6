/*
 * Renders one row of the reception history in a lazy list. historyItem bundles the callbacks and
 * state into a ReceptionRecordsItemContent and returns a LazyItemScope lambda that invokes it for
 * each index. Each call draws the History-type list item for items[index], then possibly a
 * Divider. The divider check reads the history from the user records state rather than from items,
 * so the two should agree in length.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType

class ReceptionRecordsItemContent(
    private val items: List<ReceptionRecord>,
    private val useMedicalRecords: Boolean,
    private val onListItemClick: (record: ReceptionRecord, recordType: ReceptionRecordType) -> Unit,
    private val onPaymentClick: (record: ReceptionRecord, recordType: ReceptionRecordType) -> Unit,
    private val onInstallAppForOnlineReception: () -> Unit,
    private val userRecordsDelegate: State<UserRecords?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        ReceptionRecordListItem(
            type = ReceptionRecordType.History,
            record = items[index],
            showDischarge = useMedicalRecords,
            onClick = onListItemClick,
            onPaymentClick = onPaymentClick,
            onAppInstallClick = onInstallAppForOnlineReception,
        )
        // No divider after the last history entry
        if (index < userRecordsDelegate.value!!.history.size - 1) {
            Divider()
        }
    }
}

/**
 * Every index maps to null, so all history rows share one content type, and items is never read.
 */
fun historyContentType(items: List<ReceptionRecord>): (Int) -> Any? = { null }

fun historyItem(
    items: List<ReceptionRecord>,
    useMedicalRecords: Boolean,
    onListItemClick: (record: ReceptionRecord, recordType: ReceptionRecordType) -> Unit,
    onPaymentClick: (record: ReceptionRecord, recordType: ReceptionRecordType) -> Unit,
    onInstallAppForOnlineReception: () -> Unit,
    userRecords: State<UserRecords?>,
): @Composable LazyItemScope.(Int) -> Unit {
    val content = ReceptionRecordsItemContent(
        items, useMedicalRecords, onListItemClick, onPaymentClick, onInstallAppForOnlineReception, userRecords
    )
    // One content object, built once per historyItem call, serves every index the returned lambda
    // renders.
    return { index -> content(this, index) }
}
