/*
 * Keeps reusable composable content for the reception records screen: a section header for records
 * awaiting confirmation, and two navigation destination bodies that show the identity document
 * page and the PDF viewer.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage

internal object ComposableSingletonsReceptionRecordsPageKt {

    /**
     * The LazyItemScope receiver lets this run as one lazy list item, placing the header text
     * above a 1 dp divider.
     */
    val waitingRecordsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(text = "Ожидание подтверждения")
        Divider(thickness = 1.dp)
    }

    /**
     * The back stack entry argument is ignored, so this destination takes no route arguments.
     */
    val identityDocumentDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        IdentityDocumentPage()
    }

    /**
     * Like the identity document destination, this ignores the back stack entry and simply shows
     * the PDF viewer.
     */
    val receptionDocumentDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PdfViewer()
    }
}
