/*
 * Supplies the EMR record page content for the receptions navigation graph, linking the page's
 * actions to a document view model and the navigation controller. The currently selected record
 * gives the page its GUID. Opening a document hands it to the view model and then navigates to the
 * document route. Downloading saves the file and shows a toast if saving throws.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRRecordPage
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel

/**
 * Колбэки для страницы EMR в графе навигации приёмов.
 */
internal class ReceptionRecordsPageEmrCallbacks(
    private val currentRecordState: State<ReceptionRecord?>,
    private val docModel: DocumentViewModel,
    private val navController: NavHostController,
    private val context: ComponentActivity
) {

    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Reading State.value inside a composable subscribes to it, so the page recomposes when
        // the record changes; a null record yields an empty GUID.
        val record = currentRecordState.value
        // openDocument runs before navigate, so the model already holds the chosen document and
        // index when the route is shown.
        EMRRecordPage(
            guid = record?.internetEntryGUID ?: "",
            onOpenDocument = { doc: ReceptionDocumentEntity, idx: Int ->
                docModel.openDocument(doc, idx)
                navController.navigate("reception_document")
            },
            onDownloadDocument = { doc: ReceptionDocumentEntity, idx: Int ->
                try {
                    docModel.saveFile(doc, idx, context)
                } catch (e: Exception) {
                    // runOnUiThread makes the toast run on the main thread whichever thread the
                    // failure surfaced on.
                    context.runOnUiThread {
                        Toast.makeText(context, "Невозможно сохранить документ", Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }
}
