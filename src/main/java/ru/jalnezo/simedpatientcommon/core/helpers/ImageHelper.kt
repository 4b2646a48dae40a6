/*
 * Converts between Base64 text, PNG bytes and bitmaps. ImageToBase64 chains bitmap to PNG bytes to
 * Base64, and Base64ToBitmap reverses it.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Images travel to and from the server as Base64 text of PNG (or any format Android decodes).
 */
object ImageHelper {
    /** Throws IllegalArgumentException when the text is not Base64 of an image. */
    @JvmStatic
    fun Base64ToBitmap(data: String): Bitmap {
        // Base64.decode itself throws IllegalArgumentException on malformed input.
        val bytes = Base64.decode(data, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("Not an image")
    }

    @JvmStatic
    fun BitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * NO_WRAP yields one line with no line breaks.
     */
    @JvmStatic
    fun BytesToBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @JvmStatic
    fun ImageToBase64(bitmap: Bitmap): String = BytesToBase64(BitmapToByteArray(bitmap))
}
