/*
 * Shows a client card screen for the active user held by the activity-scoped UserDataViewModel.
 * The user's barcode string is drawn as a bitmap by Code128, and a LaunchedEffect fetches the card
 * info (discount and bonus points) for that user. The caller draws the card itself through
 * cardView, which receives the same user. Two local state values, isLoading and loadedData, decide
 * whether the info block, a loading indicator or an error text is shown.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.utils.Code128

/**
 * Shared style for the info lines: black 20sp text with an optional weight.
 */
@Composable
private fun InfoText(s: String, weight: FontWeight? = null) = Text(
    text = s,
    color = colorResource(R.color.colorBlackText),
    fontSize = 20.sp,
    fontWeight = weight
)

@Composable
fun ClientCardPage(cardView: @Composable (user: UserDataModel?) -> Unit) {
    // The cast throws if this is composed in a context that is not a ComponentActivity. The
    // activity is needed as the view model store owner.
    val activity = LocalContext.current as ComponentActivity
    // Passing the activity scopes the view model to the activity rather than to the nearest
    // navigation entry.
    val model = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val user by model.activeUser.collectAsState()
    // This is recomputed only when the user changes. It falls back to an empty string when there
    // is no user or the model has no barcode.
    val activeUserBarcode = remember(user) {
        if (user == null)
            ""
        else
            model.activeUserBarcode ?: ""
    }

    // Barcode spans 80% of the screen width
    val barcodeBitmap = remember(activeUserBarcode) {
        // The bitmap is regenerated only when the barcode string changes. Its width is 80% of the
        // display width in pixels, so a 1080 px screen gives 864 px, and its height is fixed at
        // 220 px.
        val metr = activity.resources.displayMetrics
        Code128(activity).apply { data = activeUserBarcode }.getBitmap(
            (metr.widthPixels * 0.8).toInt(), 220
        ).asImageBitmap()
    }

    var isLoading by remember { mutableStateOf(false) }
    var loadedData by remember { mutableStateOf<GetClientCardInfoResponse?>(null) }

    // Keyed on user, so a change of user cancels any running fetch and starts a new one. Until the
    // new result arrives, the previous loadedData stays on screen under the indicator.
    LaunchedEffect(user) {
        if (user != null) {
            isLoading = true
            // Suspends until the request completes. A null result leads to the error text below.
            loadedData = model.getActiveUserClientCardInfo()
            isLoading = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PageHeader(stringResource(R.string.bonus_card_header))

        cardView(user)

        // ContentScale.None draws the bitmap at its own pixel size, so the bar widths are not
        // resampled.
        Image(
            bitmap = barcodeBitmap,
            contentDescription = null,
            modifier = Modifier.padding(vertical = 40.dp),
            contentScale = ContentScale.None
        )

        // The Box stacks the info column and the status overlay at the same centre.
        Box(contentAlignment = Alignment.Center) {
            loadedData?.let { clientCardInfo ->
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The discount block appears only for a positive value, so a discount of 0
                    // hides it.
                    if (clientCardInfo.discount > 0) {
                        InfoText("Скидка:", FontWeight.Bold)
                        InfoText("${clientCardInfo.discount}%")
                        Spacer(Modifier.height(5.dp))
                    }
                    if (clientCardInfo.useBonusPoints) {
                        InfoText("Накоплено баллов:", FontWeight.Bold)
                        InfoText(clientCardInfo.bonusPoints.toString())
                    }
                }
            }

            when {
                isLoading -> LoadingIndicator(Modifier.size(40.dp).wrapContentSize())
                // Shown whenever loading is not in progress and there is no data. This includes
                // the case where no user is set, because then no fetch is ever started.
                loadedData == null -> PrimaryTextError("Не удалось загрузить данные")
            }
        }
    }
}
