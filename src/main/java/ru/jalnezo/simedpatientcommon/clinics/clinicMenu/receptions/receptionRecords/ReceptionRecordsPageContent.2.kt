package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Содержимое экрана выбранной записи на приём: ошибка загрузки или сведения о записи.
 */
internal class ReceptionRecordsPageContent(
    private val onPaymentClick: (ReceptionRecord, ReceptionRecordType?) -> Unit,
    private val currentRecordState: State<ReceptionRecord?>,
    private val currentRecordTypeState: State<ReceptionRecordType?>,
    private val onInstallAppForOnlineReception: () -> Unit,
    private val errorState: State<String?>,
    private val navController: NavHostController,
    private val singleRecordMode: Boolean,
    private val navigateToListFragment: () -> Unit,
    private val context: ComponentActivity,
    private val recordsModel: ReceptionRecordsViewModel,
    private val clinicId: Int,
    private val branchId: Int,
    private val currentUserState: State<UserDataModel?>,
    private val isLoadingState: State<Boolean>
) {

    /**
     * Renders the error, the record details or nothing, then overlays the loading indicator on
     * top.
     */
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // An error takes priority: while errorState is set, the record is not shown even if
            // one is loaded.
            when {
                errorState.value != null -> {
                    PrimaryTextError(
                        text = "Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: ${errorState.value}",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(15.dp)
                            .wrapContentSize(),
                        align = TextAlign.Center,
                    )
                }
                // The non-null check here is what makes the later !! on currentRecordState safe at
                // composition time; the payment lambda re-reads the state, so it relies on the
                // record still being set when clicked.
                currentRecordState.value != null -> {
                    ReceptionRecordInfoPage(
                        receptionRecordType = currentRecordTypeState.value,
                        receptionRecord = currentRecordState.value!!,
                        onDocumentClick = { navController.navigate("reception_document") },
                        onEmrClick = { navController.navigate("emr") },
                        onBackClick = {
                            if (singleRecordMode) {
                                // In single-record mode there is no list beneath to pop back to,
                                // so the list is navigated to explicitly.
                                navigateToListFragment()
                                navController.navigate("list") {
                                    // Removing "info" inclusive keeps back from returning to the
                                    // record page.
                                    popUpTo("info") { inclusive = true }
                                }
                            } else {
                                // Popping is posted to the main thread, so back is safe even if
                                // the callback runs elsewhere.
                                context.runOnUiThread {
                                    navController.popBackStack()
                                }
                            }
                        },
                        onPaymentClick = {
                            onPaymentClick(currentRecordState.value!!, currentRecordTypeState.value)
                        },
                        onUpdateRecord = {
                            recordsModel.loadRecords(
                                userModel = currentUserState.value!!,
                                clinicId = clinicId,
                                branchId = branchId
                            )
                        },
                        onInstallAppForChatClick = onInstallAppForOnlineReception
                    )
                }
            }
            // Checked after the when block so the indicator draws above both the error and the
            // record page.
            if (isLoadingState.value) {
                FullScreenLoadingIndicator()
            }
        }
    }
}
