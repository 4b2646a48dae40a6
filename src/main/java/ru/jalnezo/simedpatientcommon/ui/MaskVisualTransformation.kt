/*
 * Formats raw input for display by placing fixed mask characters between typed characters and
 * prepending a prefix, and maps cursor offsets between the raw and formatted text. filter builds
 * the output and attaches the mapping from offsetTranslator; both read the same mask, prefix and
 * insertNextSpecialSymbol, so they must agree on where each typed character lands.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import kotlin.math.absoluteValue

class MaskVisualTransformation(
    private val mask: String,
    private val prefix: String = "",
    private val insertNextSpecialSymbol: Boolean = false
) : VisualTransformation {

    // '#' marks a slot for an input character; every other mask character is inserted as-is
    private val specialSymbolsIndices = mask.indices.filter { mask[it] != '#' }

    override fun filter(text: AnnotatedString): TransformedText {
        var out = ""
        var maskIndex = 0

        // Before each typed character, every literal at the current mask position is written out:
        // mask "(###)" with "12" gives "(12". Once the mask runs out, further characters are
        // appended unformatted.
        text.forEach { char ->
            while (specialSymbolsIndices.contains(maskIndex)) {
                out += mask[maskIndex]
                maskIndex++
            }
            out += char
            maskIndex++
        }

        // Writes the literals that follow the last typed character, so "(###)" with "123" shows
        // "(123)" rather than "(123".
        if (insertNextSpecialSymbol) {
            while (specialSymbolsIndices.contains(maskIndex)) {
                out += mask[maskIndex]
                maskIndex++
            }
        }

        return TransformedText(
            text = AnnotatedString(prefix + out),
            offsetMapping = offsetTranslator()
        )
    }

    private fun offsetTranslator(): OffsetMapping {
        return object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Offset 0 puts the cursor just after the prefix.
                if (offset.absoluteValue == 0) {
                    return prefix.length
                }

                var maskToCounter = mask
                var numbersCounter = 0

                // Cuts the mask just before the offset-th '#'. With "(###)" and offset 2, the
                // second slot is at index 2, so maskToCounter is "(#" and the result is 3, the end
                // of "(12".
                for (i in mask.indices) {
                    if (mask[i] == '#') {
                        numbersCounter++
                    }

                    if (numbersCounter >= offset.absoluteValue) {
                        maskToCounter = maskToCounter.substring(startIndex = 0, endIndex = i)
                        break
                    }
                }

                // Moves to the next slot instead. With "(###)" and offset 3, maskToCounter is
                // "(##", and no '#' follows index 4, so the result is 5, the end of "(123)".
                val index = if (insertNextSpecialSymbol) {
                    val indexAfter = maskToCounter.length + 1
                    if (indexAfter >= mask.length) mask.length else mask.indexOf('#', indexAfter)
                        .let { if (it < 0) mask.length else it }
                } else {
                    maskToCounter.length + 1
                }

                return index + prefix.length
            }

            override fun transformedToOriginal(offset: Int): Int {
                // Counts the slots among the first offset-minus-prefix mask characters. Offsets
                // inside the prefix clamp to 0, and "(12" at offset 3 gives 2.
                val maskToCounter = mask.take((offset.absoluteValue - prefix.length).coerceAtLeast(0))
                return maskToCounter.count { it == '#' }
            }
        }
    }
}
