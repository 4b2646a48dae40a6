/*
 * Renders a patient's reception records as one scrolling list. The list starts with a sticky
 * header row and an empty-state message, then shows the waiting, approved and history sections in
 * that order, each under its own header. Every row shows specialization, doctor, date and time
 * and, when applicable, an entry-form line. A tap calls onListItemClick with the record and the
 * type of the section it came from. The caller owns listState and the record set; this function
 * only reads them and reports taps.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ReceptionRecordsListContent(
    receptionRecordModel: ReceptionRecordViewModel,
    selectUserModel: SelectUserViewModel,
    startRecordFragment: NextFragment,
    listState: LazyListState,
    userRecords: UserRecords?,
    onPaymentClick: (ReceptionRecord, ReceptionRecordType) -> Unit,
    onInstallAppForOnlineReception: () -> Unit,
    error: String?,
    useMedicalRecords: Boolean,
    onListItemClick: (ReceptionRecord, ReceptionRecordType) -> Unit,
    loading: Boolean
) {
    // fillMaxSize makes the list take all the space the caller gives it. The scroll position lives
    // in the caller's listState, so the caller can read or move it.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize()
    ) {
        // The sticky header is always list item 0, and the scroll offsets above depend on this.
        stickyHeader {
            // fillParentMaxWidth sizes the header to the list's width, and the fixed 70 dp height
            // with a background paints over rows scrolled beneath it.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.Companion
                    .fillParentMaxWidth()
                    .height(70.dp)
                    .background(colorResource(R.color.colorMainBackground))
                    .padding(0.dp)
            ) {
                // Padding comes before fillMaxWidth, so the centered text spans the row minus 10
                // dp on each side.
                Text(
                    modifier = Modifier.padding(start = 10.dp).padding(end = 10.dp).fillMaxWidth(), text = "Изменить пациента",
                    color = colorResource(R.color.colorMain),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    fontSize = 18.sp,
                )
            }
            Divider()
        }
        // The empty message is shown when there are no waiting or approved records, even if
        // history has entries, so it can appear above the history section.
        if (userRecords == null || (userRecords?.waiting?.size == 0 && userRecords?.approved?.size == 0)) {
            // Only lists that are present and empty count here. If the record set is non-null but
            // waiting or approved is null, the message is skipped, since a null size never equals
            // 0.
            item {
                // The box fills the width, so the centered message sits in the middle of the list
                // with 15 dp around it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(15.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "У вас нет записей",
                        color = colorResource(id = R.color.colorBlackText),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // Each section header is emitted only when its list is non-empty, and the !! below relies
        // on that check.
        if (userRecords?.waiting?.isNotEmpty() == true) {
            item {
                SectionHeader("На рассмотрении")
            }
            // Each record becomes one item holding its row and a divider. No key is passed, so
            // items are identified by their position in the list.
            items(userRecords!!.waiting!!) { it ->
                Row(
                    modifier = Modifier.Companion
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .background(colorResource(id = R.color.colorWhite))
                        .clickable {
                            // The tap reports Waiting with the record so the caller knows the
                            // section. clickable comes before padding, so the padded area is
                            // tappable too.
                            onListItemClick(it, ReceptionRecordType.Waiting)
                        }
                        .padding(start = 15.dp, end = 15.dp, bottom = 10.dp, top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With showPayBtn the column takes weight 1f, which is the Row's width left
                    // after unweighted siblings; otherwise it fills the full width.
                    Column(
                        modifier = Modifier.Companion
                            .then(
                                if (it.showPayBtn) Modifier.weight(1f)
                                else Modifier.fillMaxWidth()
                            )
                            .wrapContentHeight(),
                    ) {

                        // Every text line is capped at one line with an ellipsis, so a long value
                        // never adds lines to the row.
                        Text(
                            it.specializationDescription,
                            color = colorResource(R.color.colorMain),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        // A string template prints a null doctorFIO as "null" rather than leaving
                        // the line blank.
                        Text(
                            "${it.doctorFIO}",
                            color = colorResource(R.color.colorBlackText),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        // Date and start time share one line, joined by a single space.
                        Text(
                            "${it.date} ${it.beginTime}",
                            color = colorResource(R.color.colorBlackText),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        val isOnlineReception = it.entryForm.isOnline()
                        val description = it.mapEntryFormToDescription()
                        // The parentheses line is shown for online receptions even when the
                        // description is empty, in which case it reads "()".
                        if (isOnlineReception || description.isNotEmpty()) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "($description)",
                                    color = colorResource(R.color.colorBlackText),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The thick divider appears only for online waiting records that
                                // have a non-empty addrLong.
                                if (isOnlineReception && !it.addrLong.isNullOrEmpty()) {
                                    Divider(thickness = 3.dp)
                                }
                            }
                        }
                    }
                }
                // Every record item ends with a divider, so the last record of a section is
                // followed by one too.
                Divider()
            }
        }

        // Item indices, which scroll offsets rely on: index 0 is the sticky header, 1 is the
        // waiting header, and the waiting records follow. With 3 waiting records, the approved
        // header is item 5. With no waiting records, the empty message shows and takes item 1.
        if (userRecords?.approved?.isNotEmpty() == true) {
            item {
                SectionHeader("Предстоящие")
            }
            // Approved rows repeat the waiting layout but report Approved, and their entry-form
            // line never gets the thick divider.
            items(userRecords!!.approved!!) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .background(colorResource(id = R.color.colorWhite))
                        .clickable {
                            onListItemClick(it, ReceptionRecordType.Approved)
                        }
                        .padding(start = 15.dp, end = 15.dp, bottom = 10.dp, top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column(
                        modifier = Modifier
                            .then(
                                if (it.showPayBtn) Modifier.weight(1f)
                                else Modifier.fillMaxWidth()
                            )
                            .wrapContentHeight(),
                    ) {

                        Text(
                            it.specializationDescription,
                            color = colorResource(R.color.colorMain),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        Text(
                            "${it.doctorFIO}",
                            color = colorResource(R.color.colorBlackText),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        Text(
                            "${it.date} ${it.beginTime}",
                            color = colorResource(R.color.colorBlackText),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        val isOnlineReception = it.entryForm.isOnline()
                        val description = it.mapEntryFormToDescription()
                        if (isOnlineReception || description.isNotEmpty()) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "($description)",
                                    color = colorResource(R.color.colorBlackText),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                Divider()
            }
        }

        // If waiting and approved are both empty but history is not, the empty message is item 1
        // and the history header is item 2.
        if (userRecords?.history?.isNotEmpty() == true) {
            item {
                SectionHeader("История")
            }
            // History rows report History and put the entry-form text straight into the column,
            // without a wrapping Row.
            items(userRecords!!.history!!) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .background(colorResource(id = R.color.colorWhite))
                        .clickable {
                            onListItemClick(it, ReceptionRecordType.History)
                        }
                        .padding(start = 15.dp, end = 15.dp, bottom = 10.dp, top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // History rows never use the weighted column, since no pay button layout is
                    // applied to them.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(),
                    ) {

                        Text(
                            it.specializationDescription,
                            color = colorResource(R.color.colorMain),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        Text(
                            "${it.doctorFIO}",
                            color = colorResource(R.color.colorBlackText),
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        Text(
                            "${it.date} ${it.beginTime}",
                            color = colorResource(R.color.colorBlackText),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )

                        val isOnlineReception = it.entryForm.isOnline()
                        val description = it.mapEntryFormToDescription()
                        if (isOnlineReception || description.isNotEmpty()) {
                            Text(
                                "($description)",
                                color = colorResource(R.color.colorBlackText),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                Divider()
            }
        }
    }
}
