/*
 * Supplies the bodies for two navigation destinations, one showing the identity-document page and
 * one showing the PDF viewer.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewer

object ComposableSingletonsProfileNavigationKt {
    internal val identityDocumentDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        IdentityDocumentPage()
    }
    /**
     * The back stack entry is ignored, so PdfViewer gets no arguments from the route.
     */
    internal val contractViewDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PdfViewer()
    }
}
