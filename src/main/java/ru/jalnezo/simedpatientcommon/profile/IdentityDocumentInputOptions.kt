/*
 * Holds one immutable set of settings for entering an identity document: required flags, optional
 * lengths, display masks, text-rewriting functions, placeholders and keyboard options for the
 * serial, number, issue date and issuer code fields.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.VisualTransformation
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation

/**
 * By default only the number is required; each validator maps raw text to the text to keep,
 * unchanged except the issue date, which goes through numericInputFilter with maxLength 8, and
 * only the issuer code gets a ###-### mask and an empty placeholder.
 */
internal data class IdentityDocumentInputOptions(
    val serialRequired: Boolean = false,
    val numberRequired: Boolean = true,
    val issuedByRequired: Boolean = false,
    val serialLength: Int? = null,
    val numberLength: Int? = null,
    val issuedByLength: Int? = null,
    val issuerCodeLength: Int? = null,
    val serialMask: VisualTransformation = VisualTransformation.None,
    val numberMask: VisualTransformation = VisualTransformation.None,
    val issuerCodeMask: VisualTransformation = MaskVisualTransformation("###-###"),
    val serialValidator: (String) -> String = { it },
    val numberValidator: (String) -> String = { it },
    val issueDateValidator: (String) -> String = numericInputFilter(maxLength = 8),
    val issuerCodeValidator: (String) -> String = { it },
    val serialPlaceholder: @Composable () -> Unit = { Text("Серия") },
    val numberPlaceholder: @Composable () -> Unit = { Text("Номер документа") },
    val issuerCodePlaceholder: @Composable () -> Unit = {},
    val serialKeyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    val numberKeyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    val issuerCodeKeyboardOptions: KeyboardOptions = KeyboardOptions.Default,
)
