/*
 * Two composables draw banners. Banner draws a dismissible card: a header row with the title and a
 * close icon, then the message, then an action button, all over a vertical gradient. LoadingBanner
 * draws a flat rounded strip with a loading indicator next to a label. Neither keeps any state.
 * Whether a banner is visible, and what closing or accepting does, is up to the caller through the
 * lambdas it passes in. The same default_border_radius dimension sets the shadow, the card shape
 * and each background shape, so their corners line up.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

/**
 * onClose and onAccept are passed straight to the close icon and the action button. The banner
 * never hides itself, so the caller must drop it from composition.
 */
@Composable
fun Banner(
    title: String,
    message: String,
    buttonText: String,
    onClose: () -> Unit,
    onAccept: () -> Unit
) {
    Column {
        // Padding comes before shadow in the chain, so the default_padding gap at the bottom lies
        // outside the shadowed shape. The transparent container lets the inner gradient show
        // through. The white content color becomes the default color for the texts and the icon
        // inside.
        Card(
            modifier = Modifier
                .padding(
                    bottom = dimensionResource(id = R.dimen.default_padding)
                )
                .shadow(
                    3.dp, RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
                ),
            colors = CardDefaults.cardColors(
                containerColor = Color.Transparent,
                contentColor = colorResource(id = R.color.colorWhite)
            ),
            shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
        ) {
            // The gradient runs from ColorUtils.lightenColor(colorPrimary, 0.1f) at the top to
            // plain colorPrimary at the bottom. It is drawn in the same rounded shape as the card.
            // The bottom inset is 5dp against 10dp on the other sides, and spacedBy puts 8dp
            // between the header, the message and the button.
            Column(
                modifier = Modifier
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                ColorUtils.lightenColor(colorResource(id = R.color.colorPrimary), 0.1f),
                                colorResource(id = R.color.colorPrimary)
                            )
                        ),
                        RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
                    )
                    .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 5.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // SpaceBetween with fillMaxWidth pins the title to the left edge and the close
                // icon to the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        text = title,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    IconButton(
                        modifier = Modifier
                            .size(22.dp),
                        onClick = onClose,
                        content = { Icon(Icons.Rounded.Close, contentDescription = null) }
                    )
                }
                Text(
                    text = message,
                    fontSize = 15.sp
                )
                // The align modifier centers only this button and leaves the texts above it
                // left-aligned.
                SecondaryButton(
                    text = buttonText,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    onClick = onAccept
                )
            }
        }
    }
}

/**
 * A light strip with a spinner and a label, shown while something is being processed.
 */
@Composable
fun LoadingBanner(label: String) {
    // The strip fills the width, with 10dp between the indicator and the label, both centered
    // vertically.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                colorResource(id = R.color.colorMainBackground),
                RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
            )
            .padding(dimensionResource(id = R.dimen.default_control_padding)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LoadingIndicator()
        PrimaryText(label)
    }
}
