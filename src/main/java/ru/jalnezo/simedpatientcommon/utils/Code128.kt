/*
 * Builds Code 128 symbol values for data and renders them as bars on a bitmap. encode checks the
 * text, picks the start set and switches between sets B and C by digit runs. It then appends a
 * weighted modulo-103 check and the stop. getBitmap maps each symbol through PATTERNS to module
 * widths and scales them to the bitmap's width.
 */
package ru.jalnezo.simedpatientcommon.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import ru.jalnezo.simedpatientcommon.R

/**
 * Code 128 barcode of [data] (printable ASCII). Runs of digits go in code set C (two digits a
 * symbol): from the start when the text begins with 4 or more digits (or is 2 digits), later when
 * a run has 6 or more digits, or 4 or more at the end. Everything else goes in code set B.
 */
class Code128(private val context: Context) {
    /**
     * Read on every encode or getBitmap call, so set it before drawing.
     */
    var data: String = ""

    /** Symbol values: start, data, check symbol, stop. */
    fun encode(): List<Int> {
        val text = data
        // Characters outside printable ASCII stop encoding with an exception, which getBitmap
        // passes on.
        text.firstOrNull { it.code !in 32..126 }?.let { throw IllegalArgumentException("Code 128 B can't hold '$it'") }
        val symbols = mutableListOf<Int>()
        val firstRun = digitRun(text, 0)
        // Example: "12345" starts in C with 12 and 34, meets a one-digit run, switches with
        // CODE_B, and ends with '5' as 53 - 32 = 21.
        var setC = firstRun >= 4 || (firstRun == 2 && text.length == 2)
        symbols += if (setC) START_C else START_B
        var i = 0
        while (i < text.length) {
            if (setC) {
                if (digitRun(text, i) >= 2) {
                    symbols += text.substring(i, i + 2).toInt()
                    i += 2
                } else {
                    symbols += CODE_B
                    setC = false
                }
            } else {
                val run = digitRun(text, i)
                // In set B, a digit run switches to C only if it is long enough: 4 digits at the
                // end of the text, 6 elsewhere. An odd run first sends one digit in B, so that C
                // gets whole pairs. Example: "AB123456" gives 104, 33, 34, 99, 12, 34, 56.
                if (run >= (if (i + run == text.length) 4 else 6)) {
                    if (run % 2 == 1) symbols += text[i++].code - 32
                    symbols += CODE_C
                    setC = true
                } else {
                    symbols += text[i++].code - 32
                }
            }
        }
        // The start symbol counts with weight 1, as does the first data symbol
        val check = symbols.withIndex().sumOf { (position, value) -> maxOf(position, 1) * value } % 103
        // For the "AB123456" symbols the weighted sum is 104 + 33 + 2·34 + 3·99 + 4·12 + 5·34 +
        // 6·56 = 1056, and 1056 % 103 gives a check of 26.
        return symbols + check + STOP
    }

    /** Bars across the whole width with a 10-module quiet zone on each side; white when there is no data. */
    fun getBitmap(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(ContextCompat.getColor(context, R.color.colorWhite))
        if (data.isEmpty()) return bitmap

        val widths = encode().joinToString("") { PATTERNS[it] }.map { it - '0' }
        // The 2 * QUIET_ZONE modules are added into the divisor. A pattern total of 101 modules in
        // a 605 px bitmap gives 605 / 121 = 5 px per module.
        val moduleWidth = width.toFloat() / (widths.sum() + 2 * QUIET_ZONE)
        val paint = Paint().apply { color = ContextCompat.getColor(context, R.color.colorBlackText) }
        var x = QUIET_ZONE * moduleWidth
        widths.forEachIndexed { index, modules ->
            val next = x + modules * moduleWidth
            // Every symbol has 6 elements (the stop 7), bar first, so even indexes are bars
            if (index % 2 == 0) canvas.drawRect(x, 0f, next, height.toFloat(), paint)
            x = next
        }
        return bitmap
    }

    /**
     * Counts consecutive ASCII digits starting at from. Returns 0 when from is at the end or on a
     * non-digit.
     */
    private fun digitRun(text: String, from: Int): Int {
        var end = from
        while (end < text.length && text[end] in '0'..'9') end++
        return end - from
    }

    companion object {
        /**
         * Standard Code 128 symbol values for switching to set C or B, for the two start symbols
         * and for the stop.
         */
        const val CODE_C = 99
        const val CODE_B = 100
        const val START_B = 104
        const val START_C = 105
        const val STOP = 106
        private const val QUIET_ZONE = 10

        /** Bar and space widths in modules of symbols 0..106 (the stop has a final 2-module bar). */
        val PATTERNS = listOf(
            "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
            "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
            "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
            "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
            "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
            "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
            "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
            "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
            "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
            "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
            "114131", "311141", "411131", "211412", "211214", "211232", "2331112"
        )
    }
}
