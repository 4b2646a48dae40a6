package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Modifier для показа элементов в выпадающем списке ([androidx.compose.material3.ExposedDropdownMenuBox])
 */
fun <T> Modifier.cropDropdown(list: List<T>) = this.then(
    if (list.isNotEmpty())
        Modifier
            .crop(vertical = 8.dp)
            .clip(RoundedCornerShape(8.dp))
    else
        Modifier
)

/**
 * Modifier для показа элементов в выпадающем списке ([androidx.compose.material3.ExposedDropdownMenuBox])
 */
fun Modifier.cropDropdown() = this.then(
    Modifier
        .crop(vertical = 8.dp)
        .clip(RoundedCornerShape(8.dp))
)
