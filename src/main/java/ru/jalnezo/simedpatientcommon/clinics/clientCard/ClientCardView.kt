/*
 * Two interchangeable client card layouts, each showing the user's full name. One draws a logo on
 * a rounded gradient card, and the other lays the name over a caller-supplied image. A null user
 * shows an empty name.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.gradientBackground

/**
 * Default card layout: a logo above the centred name, inside an elevated card with a fixed
 * gradient.
 */
@Composable
fun DefaultClientCardView(user: UserDataModel?) {
    ElevatedCard(
        modifier = Modifier
            .padding(horizontal = 15.dp, vertical = 10.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
    ) {
        // The clip comes before gradientBackground so the gradient is drawn inside the same 10.dp
        // rounded corners as the card. Otherwise square corners could show.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .gradientBackground(colors = listOf(Color(0xFFFFE4A8), Color(0xFFFFF7E5)), angle = 135f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ContentScale.Inside keeps the logo at its natural size unless it exceeds the 110.dp
            // height. In that case it is scaled down and keeps its aspect ratio.
            Image(
                painterResource(id = R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 20.dp, bottom = 15.dp)
                    .height(110.dp),
                contentScale = ContentScale.Inside
            )
            // With a null user the text is empty but still padded, so the column layout keeps its
            // spacing.
            Text(
                text = user?.FIO() ?: "",
                modifier = Modifier.padding(5.dp),
                color = colorResource(id = R.color.colorBlackText),
                fontSize = 23.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * imageRes must be a drawable resource id, because it is passed straight to painterResource.
 */
@Composable
fun ImageClientCardView(model: UserDataModel?, imageRes: Int) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // FillWidth scales the image to the full width and keeps its aspect ratio, so the Box
        // height follows the image.
        Image(
            painterResource(id = imageRes),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        // The Text is declared after the Image, so it draws on top of it, pinned to the bottom
        // centre.
        Text(
            text = model?.FIO() ?: "",
            modifier = Modifier
                .padding(horizontal = 5.dp, vertical = 15.dp)
                .align(Alignment.BottomCenter),
            color = colorResource(id = R.color.colorBlackText),
            fontSize = 23.sp,
            textAlign = TextAlign.Center,
        )
    }
}
