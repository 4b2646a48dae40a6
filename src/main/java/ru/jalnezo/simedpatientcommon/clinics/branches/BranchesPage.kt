/*
 * Builds a vertically scrolling screen that shows an optional promotions list, a banner that can
 * be animated in or out, a record button, and then the branches of the first clinic or a loading
 * indicator. The view models are obtained with the host activity as their store owner, so any
 * composable in that activity that asks for the same types gets the same instances. Clinic data
 * and the loading flag come from the ClinicRepository singleton. The banner flag is refreshed
 * whenever the main user changes. All navigation is handed back to the caller through the lambda
 * parameters.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import android.annotation.SuppressLint
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

@SuppressLint("CoroutineCreationDuringComposition", "LongLogTag", "RememberReturnType")
@Composable
fun BranchesPage(
    showPromotions: Boolean = true,
    onShowPromotion: () -> Unit,
    navigateToEditDMS: () -> Unit,
    navigateToBranch: (BranchDataModel) -> Unit,
    navigateToRecord: () -> Unit
) {
    // The current Context must be a ComponentActivity; any other Context makes this cast throw
    // ClassCastException.
    val activity = (LocalContext.current as ComponentActivity)
    val userModel: UserDataViewModel = viewModel(
        viewModelStoreOwner = activity
    )
    val selectUserModel: SelectUserViewModel = viewModel(
        viewModelStoreOwner = activity
    )
    val promotionModel: PromotionViewModel = viewModel(
        viewModelStoreOwner = activity
    )
    val dmsModel: DMSBannerViewModel = viewModel(
        viewModelStoreOwner = activity
    )

    val context: Context = activity
    val clinics by ClinicRepository.getInstance(context).clinics.collectAsState()
    // Collecting this state makes the screen recompose when loading starts or ends, so the branch
    // list and the indicator swap places.
    val isLoading = ClinicRepository.getInstance(context).isLoading.collectAsState().value
    val mainUser by userModel.mainUser.collectAsState()
    val showBanner by dmsModel.showBanner.collectAsState()

    // Keyed on mainUser, so the effect restarts on each change of the main user; while the main
    // user is null it does nothing and the banner state stays as it was.
    LaunchedEffect(mainUser) {
        mainUser?.let {
            dmsModel.updateBannerVisibility(it)
        }
    }

    Column(
        modifier = Modifier
            .background(Color.White)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        if (showPromotions) {
            PromotionsList() {
                onShowPromotion()
            }
        }

        AnimatedVisibility(visible = showBanner) {
            Column(
                modifier = Modifier.padding(start = 10.dp, top = 20.dp, end = 10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The tap does nothing until a main user exists; otherwise that patient becomes
                // the current user before navigating, so the edit screen works on that patient.
                DMSBanner {
                    mainUser?.let {
                        userModel.setCurrentUser(it.PatientId)
                        navigateToEditDMS()
                    }
                }
            }
        }

        DoRecordButton {
            // Clears any selected promotion first; navigateToRecord is passed to showSelectUser as
            // a callback rather than called here.
            promotionModel.setSelectedPromotion(null)
            selectUserModel.showSelectUser() {
                navigateToRecord()
            }
        }

        if (isLoading) {
            FullScreenLoadingIndicator()
        } else {
            // Only the first clinic's branches are drawn; an empty clinic list or null Branches
            // renders nothing. Each item is preceded by a hairline divider, including the first.
            clinics.firstOrNull()?.Branches?.forEach {
                HorizontalDivider(
                    thickness = Dp.Hairline,
                    color = colorResource(id = R.color.colorLine)
                )
                BranchListItem(it, navigateToBranch)
            }
        }
    }
}
