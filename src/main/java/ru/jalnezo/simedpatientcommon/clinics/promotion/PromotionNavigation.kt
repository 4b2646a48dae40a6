/*
 * Adds the promotion screen to a Compose navigation graph and gives a helper to open it. The
 * screen takes its view models from the hosting activity, so it shows whatever promotion
 * PromotionViewModel already holds as selected. That selection must be made before navigating
 * here, or nothing is drawn. The content type picks a single-page or multipage view. Their record
 * buttons first ask SelectUserViewModel to pick a user. The NextFragment callback then reports the
 * promotion and starts a reception record.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordSourceType
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentType
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

/**
 * Navigates by the serializable route object rather than a string path.
 */
fun NavController.navigateToPromotionView() =
    this.navigate(PromotionRoute)

fun NavGraphBuilder.PromotionScreen(
    navigateBack: () -> Unit,
    navigateToRecordPage: () -> Unit
) {
    composable<PromotionRoute> {
        // Requires the local context to be a ComponentActivity, otherwise the cast throws; using
        // it as owner shares these view models across destinations.
        val activity = (LocalContext.current as ComponentActivity)
        val promotionViewModel = viewModel<PromotionViewModel>(activity)
        val recordViewModel = viewModel<ReceptionRecordViewModel>(activity)
        val select = viewModel<SelectUserViewModel>(activity)

        // Collected as state so this destination recomposes when the selected promotion changes.
        val promotion = promotionViewModel.selectedPromotion.collectAsState()

        // Starts the record for the selected promotion once a user has been chosen
        val nextFragment = remember(promotion.value) {
            NextFragment {
                // Reads the promotion current when the user has been chosen, not when the button
                // was drawn.
                val promotion = promotion.value
                if (promotion != null) {
                    promotionViewModel.onRecordFromPromotion(promotion.id)
                    // The promotion id is passed as the record source, and the page change is
                    // posted with runOnUiThread so it runs on the main thread whatever thread
                    // startRecord calls back on.
                    recordViewModel.startRecord(
                        activity = activity,
                        recordObjectType = promotion.recordObjectType,
                        recordObjectId = promotion.recordObjectId?.toInt(),
                        sourceType = RecordSourceType.Promotion,
                        sourceId = promotion.id,
                        navigateToRecordPage = {
                            activity.runOnUiThread { navigateToRecordPage() }
                        }
                    )
                }
            }
        }

        // A null selection renders nothing, as do content types other than the two message kinds.
        promotion.value?.let { promotion ->
            when (promotion.contentType) {
                PromotionContentType.SimpleMessage -> {
                    // Both page kinds share the same nextFragment, so recording behaves alike for
                    // each.
                    PromotionSinglePage(
                        promotion = promotion,
                        onClose = navigateBack,
                        onRecord = {
                            select.showSelectUser(nextFragment = nextFragment)
                        }
                    )
                }
                PromotionContentType.MultipageMessage -> {
                    PromotionMultiPage(
                        promotion = promotion,
                        onClose = navigateBack,
                        onRecord = {
                            select.showSelectUser(nextFragment = nextFragment)
                        }
                    )
                }
                else -> {}
            }
        }
    }
}
