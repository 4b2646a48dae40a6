/*
 * Renders the signed-documents block of a reception record from state in an activity-scoped view
 * model: an optional error text, then one block chosen by the documents status. While documents
 * are sent, it shows a waiting message with a spinner. On success, a button opens a document
 * selection dialog. On either error status, a button calls the update callback. The open, update
 * and save callbacks go unchanged to the dialog, so this composable only decides what to display.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectDocumentDialog
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun SignedReceptionDocsView(onOpenDocument: (ReceptionDocumentEntity) -> Unit,
                            onUpdateDocuments: () -> Unit,
                            onSaveDocuments: (List<ReceptionDocumentEntity>) -> Unit,
                            canSave: Boolean) {
    
    val context: Context = LocalContext.current
    // The cast requires the composition context to be a ComponentActivity, otherwise it throws;
    // scoping to the activity lets every caller that asks the same way share one view model
    // instance and its flows.
    val receptionRecordManagementViewModel: ReceptionRecordManagementViewModel = viewModel(viewModelStoreOwner = (context as ComponentActivity))
    val receptionSignedDocsStateFlow by receptionRecordManagementViewModel.receptionDocsStatus.collectAsState()
    val receptionDocsError by receptionRecordManagementViewModel.receptionDocsError.collectAsState()
    val receptionSignedDocsList by receptionRecordManagementViewModel.receptionDocs.collectAsState()
    val isRepeat by receptionRecordManagementViewModel.isRepeat.collectAsState()
    
    // Local visibility flag kept across recompositions; only the Success button sets it, and only
    // the dialog's dismiss callback clears it.
    var openSelectDocumentDialog by remember { mutableStateOf(false) }
    
    if (openSelectDocumentDialog) {
        // The dialog is rebuilt with the current collected list on each recomposition, so document
        // updates reach it while it is open; canSave is passed on as isSaving.
        SelectDocumentDialog(
            docs = receptionSignedDocsList,
            onDismiss = {openSelectDocumentDialog = false},
            onSelect = onOpenDocument,
            onUpdateDocuments = onUpdateDocuments,
            onSaveAll = onSaveDocuments,
            isSaving = canSave
        )
    }
    
    Column (verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start) {
        
        if (receptionDocsError != null) {
            // The delegated state property cannot be smart-cast after the null check, hence the
            // non-null assertion.
            PrimaryTextError(receptionDocsError!!)
        }
        
        // Statuses other than the ones matched below render nothing beyond the error text.
        when (receptionSignedDocsStateFlow) {
            ActionStatus.Sent -> {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // isRepeat only switches the wording of the waiting message; the 0.9 weight
                    // leaves the rest of the row for the indicator.
                    Text(
                        text = if (!isRepeat) {
                            "Ожидается подписание документов со стороны медицинского центра...\nПосле этого документы будут доступны в приложении"
                        } else "Ожидается ответ из клиники... \nПосле этого документы будут доступны в приложении",
                        modifier = Modifier.weight(0.9f)
                    )
                    LoadingIndicator()
                }
            }

            ActionStatus.Success -> { 
                PrimaryButtonSmall(
                    text = "Электронные документы",
                    onClick = { openSelectDocumentDialog = true },
                    modifier = Modifier.fillMaxWidth(0.65f)
                )
            }

            // Retry only calls onUpdateDocuments; the status changes only when the view model
            // emits a new value.
            ActionStatus.Error, ActionStatus.InternalError -> {
                PrimaryButtonSmall(
                    text = "Обновить документы",
                    onClick = {
                        onUpdateDocuments()
                    }
                )
            }
            
            else -> {}
        }
        
    }
    
}
