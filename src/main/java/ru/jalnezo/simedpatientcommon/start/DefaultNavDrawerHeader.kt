/*
 * Draws a navigation drawer header as a full-width, fixed-height column holding a 90 dp logo and,
 * optionally, a centred title and subtitle. The text, colour, logo and height all come from app
 * resources, so they can change without touching this code.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

@Composable
fun DefaultNavDrawerHeader(showTitle: Boolean = true, showSubtitle: Boolean = true) {
    // The 24 dp top padding is taken out of the resource height, so the logo and texts share only
    // the space left below it.
    Column(
        modifier = Modifier.fillMaxWidth().height(dimensionResource(R.dimen.nav_header_height)).padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With a null content description, screen readers skip the logo. Fit keeps its aspect
        // ratio inside the 90 dp square.
        Image(
            modifier = Modifier.size(90.dp), contentScale = ContentScale.Fit,
            painter = painterResource(id = R.drawable.logo), contentDescription = null
        )
        // False leaves the title out entirely instead of leaving a blank gap, so the subtitle
        // moves up right under the logo.
        if (showTitle) {
            Text(
                text = stringResource(R.string.nav_header_title),
                color = colorResource(id = R.color.colorBlackText),
                modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center
            )
        }
        if (showSubtitle) {
            Text(
                text = stringResource(R.string.nav_header_subtitle),
                color = colorResource(id = R.color.colorBlackText),
                textAlign = TextAlign.Center
            )
        }
    }
}
