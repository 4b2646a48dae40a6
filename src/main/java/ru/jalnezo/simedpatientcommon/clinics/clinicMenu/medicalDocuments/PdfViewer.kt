/*
 * Displays a PDF document that is held in a DocumentViewModel shared at activity scope, with a
 * save button underneath. The composable collects the model's file and error flows and picks one
 * of three states: an error message, a full-screen loader while no file is present, or a PDFView
 * with the button row. While the screen is in composition, navigation drawer gestures are switched
 * off through AppStateViewModel. When it leaves composition, the gestures are switched back on and
 * the document model is reset.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.github.barteksc.pdfviewer.PDFView
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun PdfViewer() {
    // The cast throws if the composition's context is not a ComponentActivity. Using the activity
    // as the owner makes both viewModel calls return the instances kept for that activity, not
    // ones tied to this screen.
    val activity = LocalContext.current as ComponentActivity
    val documentViewModel = viewModel<DocumentViewModel>(activity)
    val appStateViewModel = viewModel<AppStateViewModel>(activity)
    // collectAsState recomposes this function whenever the flow emits, and that drives the choice
    // between the states below.
    val file by documentViewModel.file.collectAsState()
    val error by documentViewModel.error.collectAsState()
    // Ensures the document is loaded into the view only once
    val loaded = remember { mutableStateOf(false) }

    // With the Unit key the effect runs once on entry, and onDispose undoes it when the viewer
    // leaves composition.
    DisposableEffect(Unit) {
        appStateViewModel.setNavDrawerGesturesEnabled(false)
        onDispose {
            appStateViewModel.setNavDrawerGesturesEnabled(true)
        }
    }
    // A separate effect so that reset runs only on exit, after the viewer is gone, with no action
    // on entry.
    DisposableEffect(Unit) {
        onDispose {
            documentViewModel.reset()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An error wins over a file: if both are set, only the message is shown.
        error?.let {
            PrimaryTextError(
                it,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(22.dp)
                    .wrapContentSize(),
            )
        } ?: run {

            // With no error and no file yet, the screen counts as still loading.
            if (file == null) {
                FullScreenLoadingIndicator()
            } else {
                // The row below has no weight, so it is measured first, and this view, the only
                // weighted child, takes all the remaining height whatever the 0.9 value is. The
                // update block runs on every recomposition, and the remembered loaded flag makes
                // sure load is called just once per entry into composition.
                AndroidView(
                    factory = { context -> PDFView(context, null) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(weight = 0.9f),
                    update = { pdfView ->
                        if (!loaded.value) {
                            loaded.value = true
                            pdfView.fromFile(file)
                                .enableSwipe(true)
                                .swipeHorizontal(false)
                                .enableDoubletap(true)
                                .defaultPage(0)
                                .enableAnnotationRendering(true)
                                .password(null)
                                .scrollHandle(null)
                                .enableAntialiasing(true)
                                .spacing(2)
                                .onRender { _, _, _ ->
                                    pdfView.isEnabled = true
                                    // Runs in the render callback, so width fitting and the
                                    // background colour are applied after the library has drawn
                                    // pages.
                                    pdfView.fitToWidth()
                                    pdfView.setBackgroundColor(
                                        ContextCompat.getColor(
                                            activity,
                                            R.color.light_gray
                                        )
                                    )
                                }
                                .load()
                        }
                    }
                )
                Row(
                    modifier = Modifier
                        .background(Color.White)
                        .fillMaxWidth()
                        .padding(vertical = 15.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Saving is handed to the model together with the activity, and it is only
                    // shown once a file is present.
                    PrimaryButton(
                        text = "Сохранить",
                        icon = ComposableSingletonsPdfViewer.`lambda-1`,
                        onClick = {
                            documentViewModel.saveCurrentFile(activity)
                        },
                    )
                }
            }

        }
    }
}
