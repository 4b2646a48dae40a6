/*
 * Turns plain text into tappable text. Android Linkify marks web urls and phone numbers as
 * URLSpans on a SpannableString, and their targets and character ranges are copied out.
 * LinkifyText colours those ranges and maps each tap through the latest text layout to a character
 * offset, which decides between opening a link and calling onClick.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Patterns
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.core.text.util.LinkifyCompat
import ru.jalnezo.simedpatientcommon.R

/**
 * start is inclusive and end exclusive, both character offsets into the original text, and url is
 * the span target, which for phone numbers carries the tel: prefix.
 */
private data class LinkInfo(val url: String, val start: Int, val end: Int)

/**
 * Finds links by the same rules StaticMethods.setUiLinkText applies to a TextView: web urls, then
 * phone numbers as "tel:" links.
 */
private fun findLinks(text: String): List<LinkInfo> {
    val spannable = SpannableString(text)
    LinkifyCompat.addLinks(spannable, Linkify.WEB_URLS)
    LinkifyCompat.addLinks(spannable, Patterns.PHONE, "tel:",
        Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter)
    return spannable.getSpans(0, spannable.length, URLSpan::class.java)
        .map { LinkInfo(it.url, spannable.getSpanStart(it), spannable.getSpanEnd(it)) }
}

/**
 * Text whose urls and phone numbers are drawn in linkColor and open on tap. A tap elsewhere goes
 * to onClick with its position in the text.
 */
@Composable
fun LinkifyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    linkColor: Color = colorResource(R.color.colorPrimary),
    fontSize: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    onClick: ((Offset) -> Unit)? = null
) {
    val uriHandler = LocalUriHandler.current
    // Linkify runs again only when text changes, not on every recomposition.
    val links = remember(text) { findLinks(text) }
    val annotated = remember(text, links, linkColor) {
        buildAnnotatedString {
            append(text)
            links.forEach { addStyle(SpanStyle(color = linkColor), it.start, it.end) }
        }
    }
    // Holds the last layout reported by onTextLayout, and stays null until the first layout, so an
    // early tap finds no offset and goes to onClick.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = annotated,
        modifier = modifier.pointerInput(links, onClick) {
            detectTapGestures { position ->
                val offset = layout?.getOffsetForPosition(position)
                // Example: a link with start 5 and end 12 catches offsets 5 to 11, while a tap at
                // offset 12 falls through to onClick, and if onClick is null the tap is ignored.
                val link = offset?.let { o -> links.firstOrNull { o >= it.start && o < it.end } }
                // No app for the link's scheme leaves the tap without effect.
                if (link != null) runCatching { uriHandler.openUri(link.url) } else onClick?.invoke(position)
            }
        },
        color = color,
        fontSize = fontSize,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout = it }
    )
}
