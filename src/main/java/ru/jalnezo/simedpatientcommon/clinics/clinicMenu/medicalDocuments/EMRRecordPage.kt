/*
 * Shows one visit from the EMR list: it finds the record by GUID among those held by an
 * activity-scoped view model, then shows the visit header and either a waiting notice or the
 * record's documents. Opening or downloading a document is handed to the caller together with the
 * active user's PatientId. The bottom button asks the view model to load documents for this
 * record, and its spinner follows the set of requested record GUIDs. Both view models use the
 * activity as their owner, so every composable in that activity calling viewModel(activity) gets
 * the same instances.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * guid selects the record by internetEntryGUID, and savingDocGuid, when given, marks one document
 * as selected.
 */
@Composable
fun EMRRecordPage(
    guid: String,
    savingDocGuid: String? = null,
    onOpenDocument: (ReceptionDocumentEntity, Int) -> Unit,
    onDownloadDocument: (ReceptionDocumentEntity, Int) -> Unit,
) {

    // The context must be a ComponentActivity, because it is the ViewModelStoreOwner here and is
    // also passed to loadEMRDocs.
    val activity = LocalContext.current as ComponentActivity
    val emrViewModel: EMRViewModel = viewModel(activity)
    val userDataViewModel: UserDataViewModel = viewModel(activity)
    // The list is nullable, and a null list makes the lookup below yield no record.
    val emrRecords: List<ReceptionRecord>? by emrViewModel.emrRecords.collectAsState()
    val isLoading: Boolean by emrViewModel.isLoading.collectAsState()
    // Holds the GUIDs of records with a document request in flight; only the button's loading
    // state reads it.
    val requestedIds: Set<String> by emrViewModel.medicalDocsRequestedIds.collectAsState()
    val currentUser by userDataViewModel.activeUser.collectAsState()


    // If there is no match, the page body stays empty once loading has finished and guid is
    // non-empty.
    val record = emrRecords?.find { it.internetEntryGUID == guid }

    Page{
        // An empty guid is handled like loading and shows the full-screen indicator instead of any
        // record content.
        if(!isLoading && guid.isNotEmpty()) {
            if(record != null){

                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 5.dp)
                        .verticalScroll(rememberScrollState())
                ) {

                    TextH1("Посещение от ${DateUtils.reformatDate(record.date)}")
                    PrimaryText(record.branchName)
                    Spacer(Modifier.height(5.dp))
                    PrimaryBoldText(record.doctorName)
                    Text(record.workerName,
                        color = colorResource(R.color.colorPrimary),
                        fontSize = dimensionResource(R.dimen.default_text_size).value.sp)

                    // While the organisation has not answered, the notice replaces the document
                    // list and the button below is disabled.
                    if(record.isMedicalDataLoading){
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                text = "Запрос на получение документов отправлен в медицинскую организацию. Ожидается ответ...",
                                modifier = Modifier.weight(.9f),
                                color = colorResource(R.color.placeholderText)
                            )
                            Spacer(
                                modifier = Modifier.width(dimensionResource(R.dimen.default_control_padding))
                            )
                            LoadingIndicator()
                        }
                    }
                    else{
                        // Null or empty medicalData renders no items, and the button then offers a
                        // first request instead of a refresh.
                        if (record.medicalData?.isNotEmpty() == true) {
                            record.medicalData?.forEach { document ->
                                val isSelected = document.documentGUID == savingDocGuid
                                // Both callbacks receive the document from EMRDocItem, and when
                                // there is no active user a tap does nothing.
                                EMRDocItem(
                                    doc = document,
                                    isSelected = isSelected,
                                    onClick = {
                                        currentUser?.let { user -> onOpenDocument(it, user.PatientId) }
                                    },
                                    onButtonClick = {
                                        currentUser?.let { user -> onDownloadDocument(it, user.PatientId) }
                                    }
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.weight(1f))
                    // For example, with two documents and this record's GUID in requestedIds, the
                    // button reads "Обновить выписку" and shows its loading state, and it remains
                    // enabled unless isMedicalDataLoading is true.
                    PrimaryButton(
                        text = if (record.medicalData?.isNotEmpty() == true) "Обновить выписку" else "Запросить выписку",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        isLoading = requestedIds.contains(record.internetEntryGUID),
                        enabled = !record.isMedicalDataLoading,
                        icon = {
                            Icon(Icons.Filled.Refresh, contentDescription = null)
                        },
                    ){
                        // currentUser is a delegated property, so Kotlin cannot smart-cast it
                        // after the null check, which is why the call below needs !!.
                        if(currentUser != null) {
                            emrViewModel.loadEMRDocs(
                                activity = activity,
                                user = currentUser!!,
                                recordGUID = record.internetEntryGUID
                            )
                        }
                    }
                }

            }
        }
        else{
            // This indicator covers both the view model's loading state and an empty guid.
            FullScreenLoadingIndicator()
        }

    }
}
