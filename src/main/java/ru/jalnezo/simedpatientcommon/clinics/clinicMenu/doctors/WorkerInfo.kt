/*
 * Renders a scrollable profile screen for one worker: a round photo, the name, the nearest free
 * day, an optional booking button, then specialization, qualification, work notes, experience and
 * a bulleted list of services. Each text section appears only when its text is present. The photo
 * bitmap and the parsed services list are cached with remember, so recomposition reuses them.
 * Callers choose the buttons by passing callbacks: a null onRecord hides the booking button, and a
 * null onHome hides the home button at the bottom.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.annotation.SuppressLint
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton

@SuppressLint("UseCompatLoadingForDrawables")
@Composable
fun WorkerInfo(worker: WorkerDataModel, withBackground: Boolean = true, onRecord: ((WorkerDataModel) -> Unit)? = null, onHome: (() -> Unit)? = null) {
    val context = LocalContext.current
    // Keyed on the photo, so the bitmap is decoded again only when the worker's photo changes, not
    // on every recomposition (workers read from the server all have id 0).
    val workerPhoto = remember(worker.photo) {
        // asImageBitmap wraps the Android bitmap returned by GetLogo so that the Compose Image
        // below can draw it.
        worker.GetLogo(context, true).asImageBitmap()
    }

    // Keyed on the services text, so the list is parsed again only when that text changes, e.g.
    // when a different worker is passed in at the same call site.
    val servicesList = remember(worker.services) {
        // Text stored with literal backslash-n pairs, such as "ECG\\nMRI\\n", becomes "ECG\nMRI\n"
        // and splits into ["ECG", "MRI", ""]. dropLastWhile then removes only the trailing empty
        // entries, giving two items. Empty lines in the middle are kept. Null or blank text yields
        // null.
        worker.services
            ?.takeIf { it.isNotBlank() }
            ?.replace("\\n", "\n")
            ?.split("\n")
            ?.dropLastWhile { it.isEmpty() }
            ?.toList()
    }

    // When withBackground is false, no size or background is applied here, so the caller's layout
    // provides them; vertical scrolling applies either way.
    Column((if (withBackground) Modifier.fillMaxSize().background(colorResource(R.color.colorBackgroundGray)) else Modifier).verticalScroll(rememberScrollState())) {
        Page(Modifier.padding(top = 15.dp), Arrangement.spacedBy(10.dp)) {
            Image(workerPhoto, null, modifier = Modifier
                .size(186.dp)
                .clip(CircleShape)
                .border(1.dp, colorResource(R.color.cardview_shadow_start_color), CircleShape).align(Alignment.CenterHorizontally))
            Text(worker.GetFIO(), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // A null or blank freeDay shows the "no appointments soon" text instead of a date.
            Text(worker.freeDay?.takeIf { it.isNotBlank() }?.let { "Ближайшая запись на ${worker.freeDay}" } ?: "Записи на ближайшее время нет",
                color = colorResource(R.color.colorTextSecondary))
            if (worker.recordPrepaidOnly) {
                Text("Запись только по предоплате", color = colorResource(R.color.colorTextSecondary))
            }
            if (onRecord != null) {
                // isRequired is true only when a free day is known; the click hands back the same
                // worker this screen shows.
                PrimaryButtonSmall("Записаться на приём", Modifier.fillMaxWidth(0.6f).align(Alignment.CenterHorizontally),
                    onClick = { onRecord(worker) }, isRequired = (!worker.freeDay.isNullOrBlank()))
            }

            worker.specialization?.takeIf { it.isNotBlank() }?.let {
                // As with services, literal backslash-n pairs become real line breaks here and in
                // qualification; workWith and description are shown unchanged.
                PrimaryBoldText(it.replace("\\n", "\n"))
            }
            worker.qualification?.takeIf { it.isNotBlank() }?.let {
                PrimaryText(it.replace("\\n", "\n"))
            }
            worker.workWith?.takeIf { it.isNotBlank() }?.let {
                Text(it, fontSize = 13.sp)
            }
            // Description is hidden when it is empty or exactly "-1"; a text made only of spaces
            // still shows.
            worker.description?.takeIf { it.isNotEmpty() && it != "-1" }?.let {
                Column {
                    PrimaryBoldText("Опыт работы:")
                    PrimaryText(it)
                }
            }
            // This check covers text such as a lone "\\n": it is not blank, but it parses to an
            // empty list, so the "Услуги:" header is hidden.
            servicesList?.takeIf { it.isNotEmpty() }?.let {
                Column {
                    PrimaryBoldText("Услуги:")
                    it.forEach { service ->
                        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Image(painterResource(R.drawable.blue_circle), null, Modifier.size(10.dp))
                            PrimaryText(service)
                        }
                    }
                }
            }
        }
        // The home button sits below the Page, inside the same scrolling column, on the gray
        // background whatever withBackground is.
        if (onHome != null) {
            Column(Modifier.fillMaxSize().background(colorResource(R.color.colorBackgroundGray)).padding(30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                SecondaryButton("На главную", isRequired = true, onClick = onHome)
            }
        }
    }
}
