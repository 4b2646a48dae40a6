/*
 * Draws a client card as a full-width column: a resource image scaled to the column width, with
 * the model's FIO() text centred beneath it and 20 dp of space between them.
 */
package ru.jalnezo.ldc

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

@Composable
fun ClientCardView(model: UserDataModel?, imageRes: Int) {
    Column(Modifier
        .fillMaxWidth()
        .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null content description leaves the image unlabelled for accessibility services;
        // FillWidth keeps the aspect ratio, so the height follows the width.
        Image(painterResource(imageRes), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)

        // A null model still draws the card, with an empty name line instead.
        Text(model?.FIO() ?: "", color = colorResource(R.color.colorBlackText), fontSize = 23.sp, textAlign = TextAlign.Center)
    }
}
