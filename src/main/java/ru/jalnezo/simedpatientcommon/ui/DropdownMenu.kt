/*
 * Shows a generic read-only dropdown whose list, error and loading state come from three
 * StateFlows that it collects into Compose state. Before drawing the field, a `when` picks one of
 * three outcomes: an error message, an empty-list message, or the field with its menu. In
 * repositoryMode a non-blank error becomes a fixed Toast and the field stays visible. Outside that
 * mode the error replaces the field with text. Choosing an item hands it to onSelect, but the
 * shown text changes only when the caller passes a new value.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow

/**
 * Универсальный dropdown на основе ExposedDropdownMenuBox
 * Поддерживает:
 * - локальный список
 * - режим репозитория (repositoryMode)
 */
@Composable
fun <E> DropdownMenu(
    itemsFlow: StateFlow<List<E>>,
    errorFlow: StateFlow<String?>,
    isLoadingFlow: StateFlow<Boolean>,
    value: String?,
    getName: (E) -> String,
    onSelect: (E) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    isError: Boolean = false,
    loadingOverride: Boolean = false,
    enabled: Boolean = true,
    emptyText: String? = null,
    errorText: String? = null,
    disabledBackgroundColor: Color = Color.Transparent,
    repositoryMode: Boolean = false,
    innerPadding: PaddingValues? = null,
    borderless: Boolean = false,
) {
    // Requires the composition's context to be a ComponentActivity; any other context makes this
    // cast throw.
    val activity = LocalContext.current as ComponentActivity
    // Open or closed state survives recomposition and is reset to false on dismiss or after a
    // selection.
    var expanded by remember { mutableStateOf(false) }
    // Each emission of the three flows recomposes this function, so the branch chosen below can
    // change at any time.
    val items by itemsFlow.collectAsState()
    val error by errorFlow.collectAsState()
    val isLoading by isLoadingFlow.collectAsState()
    // Определяем, показывать ли индикатор загрузки
    val showLoading = (isLoading || loadingOverride) && !(items.isNotEmpty() && repositoryMode)
    /** Показываем ошибки для режима с репозиторием*/
    LaunchedEffect(error) {
        // The effect is keyed on error, so it runs again only when the error value changes, and
        // the same message emitted twice in a row gives one Toast.
        if (error?.isNotBlank() == true && repositoryMode) {
            activity.runOnUiThread {
                // The text is fixed and ignores both errorText and the error's content.
                Toast.makeText(activity, "Не удалось обновить список компаний", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** В случае обычной передачи локальных данных ошибка выводится текстом*/
    when {
        (error?.isNotBlank() == true) && !repositoryMode -> PrimaryTextError(errorText ?: error ?: "Неизвестная ошибка")
        (!isLoading && items.isEmpty()) -> PrimaryTextError(emptyText ?: "Нет данных")
        else -> {
            // Обработчик раскрытия меню
            val onExpandedChange = remember(showLoading, enabled) {
                { _: Boolean ->
                    if (!showLoading && enabled) expanded = !expanded
                }
            }
            // Reached when there is no local-mode error and the list is either loading or
            // non-empty. For example, with isLoading true and items empty, showLoading is true:
            // the spinner shows and onExpandedChange refuses to open. In repositoryMode with items
            // present, showLoading is false even while loading, so the old list can still be
            // opened.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = onExpandedChange,
                modifier = modifier
            ) {
                // onValueChange ignores input, so the displayed text comes only from value, with
                // null shown as empty.
                TextEdit(
                    value = value ?: "",
                    onValueChange = {}, // read-only
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    enabled = enabled,
                    disabledBackgroundColor = disabledBackgroundColor,
                    verticalAlignment = Alignment.CenterVertically,
                    singleLine = true,
                    isError = isError,
                    placeholder = placeholder?.let { { PlaceholderText(it) } },
                    trailingIcon = {
                        if (showLoading) {
                            // The spinner takes the arrow's place, which also signals that the
                            // menu cannot open.
                            LoadingIndicator()
                        } else {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                        }
                    },
                    borderless = borderless,
                    contentPadding = innerPadding ?: PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                )
                // Tapping outside or pressing back sets expanded to false.
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.cropDropdown()
                ) {
                    // Items are drawn in list order, and each click calls onSelect before closing
                    // the menu.
                    items.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(getName(item), fontWeight = FontWeight.Normal) },
                            onClick = {
                                onSelect(item)
                                expanded = false
                            },
                            modifier = Modifier.background(Color.White)
                        )
                    }
                }
            }
        }
    }
}
