/*
 * Checks Code128.encode against hand-worked symbol lists and checks the PATTERNS table's size,
 * uniqueness and widths.
 */
package ru.jalnezo.simedpatientcommon.utils

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Code128Test {
    /**
     * Each call builds a new Code128 on the Robolectric application context, so no data carries
     * over between cases.
     */
    private fun encode(text: String) =
        Code128(ApplicationProvider.getApplicationContext()).apply { data = text }.encode()

    @Test fun digitsGoInCodeSetCTwoASymbolWithStartCheckAndStop() {
        // check: 105 + 12*1 + 34*2 + 56*3 = 353 = 44 (mod 103)
        assertEquals(listOf(105, 12, 34, 56, 44, 106), encode("123456"))
        // an odd run ends in code set B: 105 + 12 + 34*2 + 100*3 + 21*4 = 569 = 54
        assertEquals(listOf(105, 12, 34, 100, 21, 54, 106), encode("12345"))
    }

    /**
     * For "A123456B" the check is 104 + 33 + 99*2 + 12*3 + 34*4 + 56*5 + 100*6 + 34*7 = 1625, and
     * 1625 mod 103 = 80.
     */
    @Test fun textGoesInCodeSetBAndSwitchesToCOnlyForLongDigitRuns() {
        // two trailing digits stay in B: 104 + 33 + 34*2 + 17*3 + 18*4 = 328 = 19
        assertEquals(listOf(104, 33, 34, 17, 18, 19, 106), encode("AB12"))
        // six digits inside the text: Code C, three pairs, Code B
        assertEquals(listOf(104, 33, 99, 12, 34, 56, 100, 34, 80, 106), encode("A123456B"))
    }

    @Test fun everySymbolIsElevenModulesWideAndUnique() {
        val patterns = Code128.PATTERNS
        assertEquals(107, patterns.toSet().size)
        // The pattern itself is the failure message. Every symbol but the last, the stop, sums to
        // 11 modules, and the stop sums to 13.
        patterns.dropLast(1).forEach { assertEquals(it, 11, it.sumOf { c -> c - '0' }) }
        assertEquals(13, patterns.last().sumOf { it - '0' })
    }
}
