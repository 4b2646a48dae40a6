/*
 * Shows the banner asking the user to fill in DMS policy data, and keeps a device-wide opt-out in
 * shared preferences. Closing the banner opens a confirmation dialog. Accepting it hides the
 * banner only in the activity-scoped view model. Declining also writes the global flag that
 * DMSBannerViewModel reads when it is created.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.ui.Banner
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

/**
 * A missing key reads as false, so the banner counts as not hidden until
 * setDMSBannerGloballyHidden has run once.
 */
internal fun isDMSBannerGloballyHidden(context: Context): Boolean {
    return context.getSharedPreferences(PREFS.NAME, Context.MODE_PRIVATE)
        .getBoolean(PREFS.HIDE_BANNER, false)
}

/**
 * Only ever sets the flag to true, and apply() commits the write in the background.
 */
internal fun setDMSBannerGloballyHidden(context: Context) {
    context.getSharedPreferences(PREFS.NAME, Context.MODE_PRIVATE).edit()
        .putBoolean(PREFS.HIDE_BANNER, true)
        .apply()
}

@Composable
fun DMSBanner(
    onNavigateToEditDMS: () -> Unit
) {
    // The view model is scoped to the activity, not to the current destination
    val activity = LocalContext.current as ComponentActivity
    val viewModel = viewModel<DMSBannerViewModel>(viewModelStoreOwner = activity)
    // The dialog flag is local UI state that survives recomposition but not a configuration
    // change, and each dialog callback resets it.
    var showConfirmDeclineBannerDialog by remember { mutableStateOf(false) }

    if (showConfirmDeclineBannerDialog) {
        // The message asks whether to show this information again, so accept hides the banner for
        // this view model only, decline hides it permanently, and dismiss changes nothing.
        ConfirmationDialog(
            title = null,
            message = "Показывать в дальнейшем данную информацию?",
            onAccept = {
                showConfirmDeclineBannerDialog = false
                viewModel.hideBanner(global = false)
            },
            onDecline = {
                showConfirmDeclineBannerDialog = false
                viewModel.hideBanner(global = true)
            },
            onDismiss = {
                showConfirmDeclineBannerDialog = false
            }
        )
    }

    Banner(
        title = "Записывайтесь на прием по ДМС",
        message = "Для записи на прием по ДМС заполните данные вашего полиса ДМС",
        buttonText = "Заполнить",
        onClose = {
            showConfirmDeclineBannerDialog = true
        },
        onAccept = onNavigateToEditDMS
    )
}
