/*
 * Shows the startup failure screen and leaves it once clinic data is available, calling
 * onInitSuccess when the repository's clinics flow emits a non-empty list. The screen reads the
 * repository's isLoading and error flows as Compose state, and every change recomposes the column.
 * The logo, error text and retry button appear only after loading has stopped with an error set.
 * In every other state a full-screen loading indicator is shown. The retry button asks the
 * repository to fetch again, and the collected flows decide what is drawn next.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.collectLatest
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

@Composable
fun AppInitFailedPage(onInitSuccess: () -> Unit) {
    val context = LocalContext.current

    // remember keeps one repository reference across recompositions, so the state collection, the
    // effect and the retry button all use the same object.
    val repository = remember {
        ClinicRepository.getInstance(context)
    }

    val isLoading by repository.isLoading.collectAsState()
    val error by repository.error.collectAsState()

    // Leave the page as soon as the clinic list has been loaded
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this collection once and keeps it running while the page is
        // composed. Empty lists are ignored, and onInitSuccess can run again on each later
        // non-empty emission.
        repository.clinics.collectLatest {
            if (it.isNotEmpty()) {
                onInitSuccess()
            }
        }
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 0.dp)
    ) {
        // If a retry is in flight (isLoading true), or there is no error, the loading indicator is
        // drawn instead of the error content.
        if (!isLoading && error != null) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(170.dp)
            )

            PrimaryTextError(
                "Не удалось инициализировать приложение. Проверьте подключение к интернету и повторите попытку",
                textAlign = TextAlign.Center
            )

            PrimaryButton("Повторить попытку") {
                // The page sees the retry only through changes to the isLoading, error and clinics
                // flows it collects.
                repository.fetch()
            }
        } else {
            FullScreenLoadingIndicator()
        }
    }
}
