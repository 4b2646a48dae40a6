/*
 * Declares how chat message images are fetched by id.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.graphics.ImageBitmap

interface ChatMessageImageLoader {
    fun getImage(id: Long): ImageBitmap?
    suspend fun loadImage(id: Long): ImageBitmap?
}
