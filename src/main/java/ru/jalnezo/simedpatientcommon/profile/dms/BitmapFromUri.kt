/*
 * Turns a content Uri into a Compose ImageBitmap through the context's content resolver. It picks
 * the decoding call by platform version and swallows every exception, so callers only handle null.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.content.Context
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Moved out of DMSEdit.kt unchanged, so the feedback chat (ProblemDialogPage) can pick a photo with it too.
fun Context.getBitmapFromUri(uri: Uri): ImageBitmap? {
    var bitmap: ImageBitmap? = null
    try {
        // ImageDecoder exists from API 28. Older versions use the MediaStore call instead.
        bitmap = if (Build.VERSION.SDK_INT >= 28) {
            // The image is decoded at full size with no downsampling, so a large photo is held
            // whole in memory.
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)).asImageBitmap()
        } else {
            MediaStore.Images.Media.getBitmap(contentResolver, uri).asImageBitmap()
        }
    } catch (e: Exception) {
        // an unreadable image leaves no picture selected
    }
    // Null when decoding failed, which leaves the form without a photo.
    return bitmap
}
