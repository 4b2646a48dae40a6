/*
 * Draws the screen of a user's reception records: a page header, a button that starts a new
 * booking, a divider, and then either an error message or a lazy list of waiting, approved and
 * history records. All data comes in through State objects, so the screen redraws when the error
 * text, the loaded records or the loading flag change. Row content and clicks are passed to the
 * waitingItem, approvedItem and historyItem factories, along with the payment, list-click and
 * install callbacks. A loading indicator is drawn last, so it sits on top of whatever is below it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Holds everything the screen needs as constructor values, so invoke takes only the navigation
 * arguments. The callbacks get the tapped record and its ReceptionRecordType, and
 * useMedicalRecords is passed unchanged to every row factory.
 */
internal class ReceptionRecordsPageContent(
    private val receptionRecordModel: ReceptionRecordViewModel,
    private val selectUserModel: SelectUserViewModel,
    private val startReceptionRecordFragment: NextFragment,
    private val listState: LazyListState,
    private val userRecords: State<UserRecords?>,
    private val onPaymentClick: (record: ReceptionRecord, recordType: ReceptionRecordType) -> Unit,
    private val onInstallAppForOnlineReception: () -> Unit,
    private val error: State<String?>,
    private val useMedicalRecords: Boolean,
    private val onListItemClick: (record: ReceptionRecord, recordType: ReceptionRecordType) -> Unit,
    private val isLoading: State<Boolean>
)
{

    /**
     * Called as a composable function, so Compose reads error, userRecords and isLoading here and
     * redraws when any of them changes.
     */
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ){
            PageHeader(text = "Мои посещения")

            // The click calls init on receptionRecordModel before showSelectUser, so the record
            // model has been prepared by the time the next fragment opens.
            PrimaryButtonSmall(
                text = "Записаться на приём",
                modifier = Modifier
                    .fillMaxWidth(0.75f)
                    .align(Alignment.CenterHorizontally)
                    .padding(vertical = 10.dp),
                onClick = {
                    receptionRecordModel.init()
                    selectUserModel.showSelectUser(nextFragment = startReceptionRecordFragment)
                }
            )

            // A 1dp line in the colorDisabled colour that separates the header and button from the
            // content below.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colorResource(id = R.color.colorDisabled))
                    .shadow(elevation = 3.dp)
            )

            // In a Column, fillMaxSize gives this Box the height left over after the header,
            // button and divider.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ){

                // An error wins over loaded data. If error is set, the list is not drawn even when
                // userRecords also has a value. If both are null, the Box is left empty apart from
                // any loading indicator.
                if (error.value != null) {
                    // fillMaxSize and padding reserve the whole area, then wrapContentSize shrinks
                    // the text to its own size and centres it within that area.
                    PrimaryTextError(
                        text = "Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: ${error.value}",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(15.dp)
                            .wrapContentSize(),
                        textAlign = TextAlign.Center
                    )

                }
                else if (userRecords.value != null){

                    // The list has three sections, and each is one header item followed by one
                    // item per record. For example, with 2 waiting, 0 approved and 3 history
                    // records there are 1+2+1+0+1+3 = 8 items. An empty section still shows its
                    // header.
                    LazyColumn(
                        state = listState
                    ) {

                        item {
                            // The waiting header is passed the LazyItemScope (this). The other two
                            // headers get the userRecords State instead.
                            ComposableSingletonsReceptionRecordsPageKt.waitingRecordsHeader(this)
                        }

                        // With key set to null, LazyColumn keys each item by its position. Every
                        // row factory gets its own section's list plus the whole userRecords
                        // State.
                        items(
                            count = userRecords.value!!.waiting.count(),
                            contentType = waitingContentType(userRecords.value!!.waiting),
                            key = null,
                            itemContent = waitingItem(
                                userRecords.value!!.waiting,
                                useMedicalRecords,
                                onListItemClick,
                                onPaymentClick,
                                onInstallAppForOnlineReception,
                                userRecords
                            )
                        )

                        // The approved section takes its count and content type from the approved
                        // list, in the same way as the waiting section.
                        item {
                            approvedRecordsHeader(userRecords)
                        }

                        items(
                            count = userRecords.value!!.approved.count(),
                            contentType = approvedContentType(userRecords.value!!.approved),
                            key = null,
                            itemContent = approvedItem(
                                userRecords.value!!.approved,
                                useMedicalRecords,
                                onListItemClick,
                                onPaymentClick,
                                onInstallAppForOnlineReception,
                                userRecords
                            )
                        )

                        // The history section is last, so its rows appear at the bottom of the
                        // list.
                        item {
                            historyRecordsHeader(userRecords)
                        }

                        items(
                            count = userRecords.value!!.history.count(),
                            contentType = historyContentType(userRecords.value!!.history),
                            key = null,
                            itemContent = historyItem(
                                userRecords.value!!.history,
                                useMedicalRecords,
                                onListItemClick,
                                onPaymentClick,
                                onInstallAppForOnlineReception,
                                userRecords
                            )
                        )
                    }

                }

                // This is checked separately from the error and list branch and drawn after it, so
                // the indicator can cover an error message or a list that is already showing.
                if (isLoading.value)
                    FullScreenLoadingIndicator()

            }

        }
    }
}
