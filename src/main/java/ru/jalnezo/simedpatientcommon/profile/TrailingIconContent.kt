/*
 * Wraps the Material 3 exposed-dropdown trailing icon so that it follows the shared expanded flag.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TrailingIconContent(
    private val expanded: MutableState<Boolean>
) {

    /**
     * The opt-in covers the experimental Material 3 API used below.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Reading expanded.value here recomposes the icon whenever the menu opens or closes.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
    }
}
