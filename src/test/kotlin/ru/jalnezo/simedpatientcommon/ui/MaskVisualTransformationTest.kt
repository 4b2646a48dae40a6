/*
 * Checks that MaskVisualTransformation lays typed digits into a mask and maps cursor offsets both
 * ways, with and without a prefix.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Test

class MaskVisualTransformationTest {
    // The phone field of registration: prefix "+7 (", literals shown ahead of the next digit.
    private val phone = MaskVisualTransformation("###) ###-##-##", "+7 (", true)

    @Test fun phoneDigitsAreShownInTheMaskAndTheCursorSkipsItsLiterals() {
        assertEquals("+7 (916) 123-45-67", phone.filter(AnnotatedString("9161234567")).text.text)
        val partial = phone.filter(AnnotatedString("916"))
        assertEquals("+7 (916) ", partial.text.text)
        // Offset 0 skips the four-character prefix. Three digits put the cursor at 9, past ") ",
        // and 9 maps back to 3.
        assertEquals(4, partial.offsetMapping.originalToTransformed(0))
        assertEquals(9, partial.offsetMapping.originalToTransformed(3))
        assertEquals(3, partial.offsetMapping.transformedToOriginal(9))
        assertEquals(0, partial.offsetMapping.transformedToOriginal(2))
    }

    @Test fun dateMaskPlacesTheCursorAfterTheLastTypedDigit() {
        val date = MaskVisualTransformation("##.##.####").filter(AnnotatedString("123"))
        assertEquals("12.3", date.text.text)
        assertEquals(4, date.offsetMapping.originalToTransformed(3))
        // Shown offset 3 sits between the dot and the '3', which is the third typed digit, hence
        // 2.
        assertEquals(2, date.offsetMapping.transformedToOriginal(3))
    }
}
