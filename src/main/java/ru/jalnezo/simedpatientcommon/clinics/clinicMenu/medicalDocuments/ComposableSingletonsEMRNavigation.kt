/*
 * Hosts the medical-records screen: the second lambda gets view models scoped to the activity,
 * loads records for the active user and routes between a list, a record page and a document
 * viewer. Records reload in three cases: when the user changes, on every resume after the first,
 * and when a broadcast arrives on a fixed action that is received only while resumed. Opening or
 * saving a document goes through the document view model first, and only then does navigation or
 * the saving guid update follow.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

object ComposableSingletonsEMRNavigation {

    /**
     * This is the document destination's content, which the `document` route below reuses.
     */
    internal val `lambda-1`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PdfViewer()
    }

    /**
     * The cast requires the host to be a ComponentActivity and throws otherwise. Passing the
     * activity to viewModel() makes these instances shared with the activity rather than with this
     * back stack entry.
     */
    internal val `lambda-2`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val context = LocalContext.current as ComponentActivity
        val navController = rememberNavController()
        val userModel: UserDataViewModel = viewModel(context)
        val emrModel: EMRViewModel = viewModel(context)
        val docModel: DocumentViewModel = viewModel(context)
        val currentUser by userModel.activeUser.collectAsState()
        var savingDocGuid by remember { mutableStateOf<String?>(null) }
        var isInitialRender by remember { mutableStateOf(true) }
        val updatesReceiver = remember {
            // The receiver is remembered so that the instance registered on resume is the same one
            // unregistered on pause. A fresh instance would make unregisterReceiver throw.
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // This reads the user state when the broadcast arrives and does nothing while
                    // no user is active.
                    currentUser?.let { emrModel.loadEMRData(it) }
                }
            }
        }
        ExitAppBackHandler()
        LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
            // Together with the resume registration, this keeps the receiver active only while the
            // screen is in the foreground.
            context.unregisterReceiver(updatesReceiver)
        }
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            // Because the receiver is not exported, only this app's broadcasts on this action
            // reach it.
            ContextCompat.registerReceiver(
                context,
                updatesReceiver,
                IntentFilter("ru.jalnezo.reception_record_documents"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // The first load is done by the LaunchedEffect on the current user
            if (isInitialRender) {
                // On the first resume the flag turns false and nothing loads. On a later resume
                // after a pause, the branch below reloads.
                isInitialRender = false
            } else {
                currentUser?.let { emrModel.loadEMRData(it) }
            }
        }
        LaunchedEffect(currentUser) {
            // This reruns on the first composition and on every user change. A null user skips the
            // load.
            currentUser?.let { emrModel.loadEMRData(it) }
        }
        LaunchedEffect(Unit) {
            // Keyed on Unit, so the types are requested once each time this content enters
            // composition.
            emrModel.getEMRTypes()
        }
        NavHost(
            navController,
            "list",
            Modifier.background(Color.White)
        ) {
            // This is the start destination. Its first callback opens a record by id, and its
            // second asks the EMR model to load that record's documents.
            composable("list") {
                EMRListPage({ recordId ->
                    navController.navigate("record/$recordId")
                }, { recordId ->
                    currentUser?.let { emrModel.loadEMRDocs(context, it, recordId) }
                })
            }
            // Forward entry slides in from half the width. Popping slides out by half the width.
            composable(
                "record/{id}",
                enterTransition = { slideInHorizontally { it / 2 } + fadeIn() },
                exitTransition = { slideOutHorizontally() + fadeOut() },
                popEnterTransition = { slideInHorizontally() + fadeIn() },
                popExitTransition = { slideOutHorizontally { it / 2 } + fadeOut() }
            ) { backStackEntry ->
                val id = backStackEntry.arguments?.getString("id")!!
                // The record page receives the guid of the latest save, and only one guid is held
                // at a time.
                EMRRecordPage(id, savingDocGuid, { doc, index ->
                    docModel.openDocument(doc, index)
                    // Navigation happens after openDocument, so the viewer composes once the
                    // document model has been given the document and index.
                    navController.navigate("document")
                }, { doc, index ->
                    docModel.saveFile(doc, index, context)
                    // The guid is set after saveFile is called and stays until another save
                    // replaces it.
                    savingDocGuid = doc.documentGUID
                })
            }
            // This destination uses the shared PdfViewer lambda instead of an inline block.
            composable("document", content = `lambda-1`)
        }
    }
}
