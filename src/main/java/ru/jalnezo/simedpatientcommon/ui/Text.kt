/*
 * A set of composable presets built on Material 3 Text that fix the font size, weight and color
 * resource for headings, body, error, secondary, placeholder and clickable text. Every preset
 * except SecondaryBoldText passes the caller's modifier through. Each exposes only a few Text
 * settings, such as alignment or line limits, and leaves the rest at the preset's values. Colors,
 * and one text size, are read from app resources.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * The fixed padding is placed before the caller's modifier, so it stays outermost and anything the
 * caller adds applies inside it. For example, a caller's padding(top = 4.dp) gives 15dp of space
 * above the text.
 */
@Composable
fun TextH1(
    text: String,
    modifier: Modifier = Modifier,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip
) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 0.dp, top = 11.dp, end = 15.dp, bottom = 0.dp).then(modifier),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
    )
}

/**
 * minLines reserves the height of that many lines even when the text is shorter. Bold comes from
 * the style, while the size is passed as its own parameter.
 */
@Composable
fun TextH3(
    text: String,
    modifier: Modifier = Modifier,
    minLines: Int = 1,
    textAlign: TextAlign? = null
) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 18.sp,
        textAlign = textAlign,
        minLines = minLines,
        style = TextStyle(
            fontWeight = FontWeight.Bold
        )
    )
}

@Composable
fun TextH4(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 16.sp
    )
}

@Composable
fun PrimaryText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    fontWeight: FontWeight? = null
) {
    Text(
        text = text,
        modifier = modifier,
        color = colorResource(id = R.color.colorBlackText),
        fontSize = 15.sp,
        fontWeight = fontWeight,
        textAlign = textAlign
    )
}

/**
 * No fontSize is given, so the size comes from the surrounding default text style rather than the
 * 15sp used by PrimaryText.
 */
@Composable
fun PrimaryTextError(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    Text(
        text = text,
        modifier = modifier,
        color = colorResource(id = R.color.colorWarning),
        textAlign = textAlign
    )
}

@Composable
fun ClickableText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    textDecoration: TextDecoration? = null,
    fontSize: TextUnit? = null,
    onClick: (String) -> Unit,
) {
    // It is remembered so the same interaction source survives recompositions. Because indication
    // is null below, clicks show no ripple or other visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // The wrapper is rebuilt only when onClick or text changes, so clickable keeps getting the
    // same lambda otherwise. It hands the current text to the callback.
    val onClickWithText = remember(onClick, text) { { onClick(text) } }
    Text(
        text = text,
        modifier = modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClickWithText
            ),
        color = colorResource(id = R.color.colorPrimary),
        fontSize = fontSize ?: 15.sp,
        textDecoration = textDecoration,
        textAlign = textAlign
    )
}

@Composable
fun PrimaryBoldText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun SecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    Text(
        text = text,
        modifier = modifier,
        textAlign = textAlign,
        style = TextStyle(
            color = colorResource(id = R.color.colorTextSecondary)
        )
    )
}

/**
 * dimensionResource yields a Dp, and .value.sp reuses its number as sp, so a 13dp dimension
 * becomes 13sp. There is no modifier parameter.
 */
@Composable
fun SecondaryBoldText(text: String) {
    Text(
        text = text,
        fontSize = dimensionResource(id = R.dimen.secondary_text_size).value.sp,
        style = TextStyle(
            fontWeight = FontWeight.Bold
        )
    )
}

/**
 * When isFirst is false, 3dp of top padding is added after the caller's modifier and minLines
 * rises to 2, so even a one-word placeholder takes two lines of height.
 */
@Composable
fun PlaceholderText(
    text: String,
    modifier: Modifier = Modifier,
    isFirst: Boolean = true
) {
    Text(
        text = text,
        modifier = if (isFirst) modifier else modifier.padding(top = 3.dp),
        fontSize = 15.sp,
        minLines = if (isFirst) 1 else 2,
        style = TextStyle(
            color = colorResource(id = R.color.placeholderText),
        )
    )
}
