/*
 * Builds the app's button family on one private composable, ClinicButton. It wraps a Material3
 * Button with the shared corner radius and lays out an optional spinner or icon, an 8dp gap and
 * the label. Each public variant only chooses colours, text size from dimension resources,
 * padding, minimum height and, for the scaling one, a custom label. Loading disables the button
 * through the same enabled flag, so disabled colours also show while loading. SecondaryButton's
 * outline greys with enabled, and PaymentButton reuses the primary colours on the green container.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * Draws white content on the given container colour, which defaults to primary. The disabled state
 * greys the container and keeps the content white.
 */
@Composable
private fun primaryColors(container: Color = colorResource(R.color.colorPrimary)) = ButtonDefaults.buttonColors(
    containerColor = container,
    contentColor = colorResource(R.color.colorWhite),
    disabledContainerColor = colorResource(R.color.colorDisabled),
    disabledContentColor = colorResource(R.color.colorWhite)
)

/**
 * Rounded button shared by the variants below. While isLoading the button is disabled and the
 * spinner takes the icon's place; isRequired draws the label bold.
 */
@Composable
private fun ClinicButton(
    text: String,
    modifier: Modifier,
    enabled: Boolean,
    isLoading: Boolean,
    isRequired: Boolean,
    icon: (@Composable () -> Unit)?,
    fontSize: TextUnit,
    colors: ButtonColors,
    contentPadding: PaddingValues,
    onClick: () -> Unit,
    border: BorderStroke? = null,
    label: @Composable (TextUnit, FontWeight?) -> Unit = { size, weight ->
        Text(text, fontSize = size, fontWeight = weight, textAlign = TextAlign.Center)
    }
) {
    // enabled && !isLoading means a loading button ignores clicks even when enabled is true.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled && !isLoading,
        shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
        colors = colors,
        border = border,
        contentPadding = contentPadding
    ) {
        if (isLoading) ButtonLoadingIndicator() else icon?.invoke()
        // The gap is added only when something precedes the label, so an idle button without an
        // icon keeps its label flush with the padding.
        if (isLoading || icon != null) Spacer(Modifier.width(8.dp))
        // A null weight lets the Text keep the weight of the current text style.
        label(fontSize, if (isRequired) FontWeight.Bold else null)
    }
}

/**
 * Full-size primary button with a height of at least 48dp. It never draws its label bold.
 */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) = ClinicButton(
    text, modifier.heightIn(min = 48.dp), enabled, isLoading, false, icon,
    dimensionResource(R.dimen.default_text_size).value.sp, primaryColors(),
    PaddingValues(horizontal = 24.dp, vertical = 10.dp), onClick
)

/**
 * Compact primary button with the smaller secondary text size and padding and no minimum height.
 * It is the only primary variant that exposes isRequired.
 */
@Composable
fun PrimaryButtonSmall(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    isRequired: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) = ClinicButton(
    text, modifier, enabled, isLoading, isRequired, icon,
    dimensionResource(R.dimen.secondary_text_size).value.sp, primaryColors(),
    PaddingValues(horizontal = 16.dp, vertical = 6.dp), onClick
)

/**
 * A primary button whose one-line label shrinks by steps of 10% until it fits the button's width,
 * for buttons that share a row by weight.
 */
@Composable
fun PrimaryButtonScaleable(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    // Read from the dimension resource in dp and reused as an sp value of the same number.
    val baseSize = dimensionResource(R.dimen.default_text_size).value.sp
    // Keyed on text alone: a new label restarts at the base size, while for the same label the
    // size only shrinks.
    var fontSize by remember(text) { mutableStateOf(baseSize) }
    // Each overflowing layout multiplies the size by 0.9, which triggers another composition and
    // layout. This repeats until the text fits or the size is no longer above 8sp. From a 16sp
    // base the steps are 14.4, 12.96, 11.66, 10.5, 9.45, 8.5 and then 7.65, where it stops, so the
    // floor sits slightly below 8sp.
    ClinicButton(
        text, modifier.heightIn(min = 48.dp), enabled, false, false, icon, fontSize, primaryColors(),
        PaddingValues(horizontal = 12.dp, vertical = 10.dp), onClick
    ) { size, weight ->
        Text(text, fontSize = size, fontWeight = weight, maxLines = 1, softWrap = false,
            onTextLayout = { if (it.didOverflowWidth && fontSize.value > 8f) fontSize *= 0.9f })
    }
}

/**
 * White button outlined in the primary colour.
 */
@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isRequired: Boolean = false,
    fillMaxWidth: Boolean = false,
    onClick: () -> Unit
) = ClinicButton(
    text, if (fillMaxWidth) modifier.fillMaxWidth() else modifier, enabled, false, isRequired, null,
    dimensionResource(R.dimen.secondary_text_size).value.sp,
    ButtonDefaults.buttonColors(
        containerColor = colorResource(R.color.colorWhite),
        contentColor = colorResource(R.color.colorPrimary),
        disabledContainerColor = colorResource(R.color.colorWhite),
        disabledContentColor = colorResource(R.color.colorDisabled)
    ),
    PaddingValues(horizontal = 16.dp, vertical = 6.dp), onClick,
    BorderStroke(1.dp, colorResource(if (enabled) R.color.colorPrimary else R.color.colorDisabled))
)

/**
 * Green button with a card icon, for paying for a reception.
 */
@Composable
fun PaymentButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) = ClinicButton(
    text, modifier, enabled, false, false,
    { Icon(painterResource(R.drawable.ic_card), null, Modifier.size(18.dp)) },
    dimensionResource(R.dimen.secondary_text_size).value.sp, primaryColors(colorResource(R.color.colorGreen)),
    PaddingValues(horizontal = 16.dp, vertical = 6.dp), onClick
)

/**
 * Icon-only button tinted with the primary colour.
 */
@Composable
fun ToolButton(onClick: () -> Unit, painter: Painter, modifier: Modifier = Modifier) {
    IconButton(onClick = onClick, modifier = modifier) {
        Icon(painter, contentDescription = null, tint = colorResource(R.color.colorPrimary))
    }
}

/**
 * Vector overload: the vector is wrapped in a remembered painter and drawn by the painter version.
 */
@Composable
fun ToolButton(onClick: () -> Unit, imageVector: ImageVector, modifier: Modifier = Modifier) =
    ToolButton(onClick, rememberVectorPainter(imageVector), modifier)

@Composable
fun IconComposable(painter: Painter, contentDescription: String?, size: Dp) {
    // Fixed-size icon in the primary tint; unlike ToolButton, it is not clickable.
    Icon(painter, contentDescription, Modifier.size(size), tint = colorResource(R.color.colorPrimary))
}
