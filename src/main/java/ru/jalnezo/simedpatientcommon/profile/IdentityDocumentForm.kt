/*
 * Renders a scrollable form for editing one identity document plus an 11-digit IIAN, and hands
 * both to onSave once they pass the checks. All field values and error flags are remembered states
 * seeded once from the arguments. The selected document type picks an IdentityDocumentInputOptions
 * through getInputOptions, which supplies the per-field filters, masks, lengths and keyboard
 * settings. Each edit runs through the field's filter and clears that field's error flag. Pressing
 * save runs every check, sets flags for failures and calls onSave only when no flag is set.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Returns a filter that keeps only digits and, once the raw text reaches maxLength, trims to
 * maxLength. For example, with maxLength 4, "12a345" (length 6) becomes "1234" and "1a2" (length
 * 3) becomes "12". Below maxLength, no trim is needed, because dropping characters cannot make the
 * text longer.
 */
internal fun numericInputFilter(maxLength: Int): (String) -> String {
	return {
		if (it.length < maxLength) {
			it.filter { c -> c.isDigit() }
		} else {
			it.filter { c -> c.isDigit() }.take(maxLength)
		}
	}
}

/**
 * Empty input passes exactly when the field is optional. Non-empty input fails only on a length
 * mismatch when a length is given, so with length 4, "123" fails and any 4-character text passes.
 * Content is not inspected here; the digit filters on input are what keep it numeric.
 */
private fun validateInput(
	input: String,
	required: Boolean,
	length: Int?
): Boolean {
	if (input.isEmpty()) {
		return !required
	}
	if (length != null && input.length != length) {
		return false
	}
	return true
}

/**
 * Shared by the input filter for the IIAN field and by validateIIAN, so typed text can never
 * exceed the validated length.
 */
private const val IIAN_LENGTH = 11

/**
 * Weights the first nine digits 9 down to 1 (digits[8] gets 1, digits[0] gets 9), takes the sum
 * mod 101, and requires its tens and units digits to equal digits[9] and digits[10]. Example:
 * "112233445" gives 9+8+14+12+15+12+12+8+5 = 95, so "11223344595" passes.
 */
private fun validateIIAN(iian: String): Boolean {
	if (iian.length != IIAN_LENGTH) {
		return false
	}
	if (iian.any { !it.isDigit() }) {
		return false
	}

	val digits = iian.map { it.digitToInt() }
	var sum = 0
	for (i in 0..8) {
		sum += digits[8 - i] * (i + 1)
	}
	val standardChecksum = sum % 101
	return if (standardChecksum % 10 != digits[10] || standardChecksum / 10 % 10 != digits[9]) {
		false
	} else true
}

/**
 * Only PassportRF gets explicit settings; every other type falls back to the options class
 * defaults. The issue date filter allows 8 digits to match the "##.##.####" mask used by the date
 * field, and the serial mask shows its 4 digits as two pairs. No issuer code mask is passed, so
 * that field uses the default.
 */
private fun getInputOptions(docType: IdentityDocumentType): IdentityDocumentInputOptions {
	return when (docType) {
		IdentityDocumentType.PassportRF -> {
			val serialMask = MaskVisualTransformation("## ##")
			val numberMask = MaskVisualTransformation("######")
			val serialValidator = numericInputFilter(4)
			val numberValidator = numericInputFilter(6)
			val issuerCodeValidator = numericInputFilter(6)
			IdentityDocumentInputOptions(
				true,
				serialLength = 4,
				numberLength = 6,
				issuerCodeLength = 6,
				serialMask = serialMask,
				numberMask = numberMask,
				serialValidator = serialValidator,
				numberValidator = numberValidator,
				issueDateValidator = numericInputFilter(8),
				issuerCodeValidator = issuerCodeValidator,
				serialPlaceholder = ComposableSingletonsIdentityDocumentFormKt.serialPlaceholder,
				issuerCodePlaceholder = ComposableSingletonsIdentityDocumentFormKt.issuerCodePlaceholder,
				serialKeyboardOptions = KeyboardOptions(
					keyboardType = KeyboardType.Number,
					imeAction = ImeAction.Next
				),
				issuerCodeKeyboardOptions = KeyboardOptions(
					keyboardType = KeyboardType.Number,
					imeAction = ImeAction.Next
				)
			)
		}

		else -> IdentityDocumentInputOptions() //todo доделать валидацию для остальных типов документов
	}
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdentityDocumentForm(
	type: IdentityDocumentType = IdentityDocumentType.PassportRF,
	document: IdentityDocument? = null,
	snils: String? = null,
	enabled: Boolean = true,
	onSave: (IdentityDocument, String) -> Unit = { _, _ -> }
) {
	val verticalPadding = 7.dp

	// Keys are absent from these remember calls, so later changes to document, snils or type do
	// not reset what the user has typed.
	val typeOptions = remember { IdentityDocumentType.sortedOptions }
	var expanded by remember { mutableStateOf(false) }
	var selectedDocType by remember {
		// A document's own docType wins over the type argument. The !! throws if getTypeById finds
		// no type for that id.
		mutableStateOf(IdentityDocumentType.getTypeById(document?.docType ?: type.num)!!)
	}
	var serial = remember { mutableStateOf(document?.serial ?: "") }
	var number = remember { mutableStateOf(document?.number ?: "") }
	var issuedDate = remember { mutableStateOf(document?.dateString() ?: "") }
	val organization = remember { mutableStateOf(document?.organization ?: "") }
	val organizationCode = remember { mutableStateOf(document?.organizationCode ?: "") }
	var isSerialInvalid by remember { mutableStateOf(false) }
	var isNumberInvalid by remember { mutableStateOf(false) }
	var isOrganizationInvalid by remember { mutableStateOf(false) }
	var isIssuedDateInvalid by remember { mutableStateOf(false) }
	var isOrganizationCodeInvalid by remember { mutableStateOf(false) }

	// The initial value is computed inside remember so that the first composition already has
	// options. The effect runs after composition, so the pass right after a type change still
	// reads the old options until the effect writes the new ones and triggers another
	// recomposition.
	val inputOptions = remember { mutableStateOf(getInputOptions(selectedDocType)) }
	DisposableEffect(selectedDocType) {
		inputOptions.value = getInputOptions(selectedDocType)

		onDispose { } //todo мб не надо
	}

	val iian = remember { mutableStateOf(snils ?: "") }
	val iianValidator = remember { mutableStateOf(numericInputFilter(IIAN_LENGTH)) }
	var isIianInvalid by remember { mutableStateOf(false) }

	val keyboardController = LocalSoftwareKeyboardController.current
	val focusManager = LocalFocusManager.current
	Column(
		Modifier
			.fillMaxSize()
			.verticalScroll(rememberScrollState())
	) {
		TextH3(stringResource(R.string.user_identity_doc))
		// Toggling is ignored while disabled, so a disabled form cannot change the type.
		ExposedDropdownMenuBox(
			expanded = expanded,
			onExpandedChange = { if (enabled) expanded = !expanded },
			modifier = Modifier
				.padding(top = verticalPadding)
				.height(32.dp)
		) {
			// A read-only field serves as the menu anchor and shows the selected type's name; its
			// onValueChange is never needed.
			TextEdit(
				value = stringResource(selectedDocType.textId),
				onValueChange = {},
				modifier = Modifier
					.menuAnchor()
					.fillMaxWidth(), //todo как-то описать justify
				readOnly = true,
				enabled = enabled,
				trailingIcon = {
					ExposedDropdownMenuDefaults.TrailingIcon(
						expanded = expanded
					)
				}
			)
			ExposedDropdownMenu(
				expanded = expanded,
				onDismissRequest = { expanded = false },
				modifier = Modifier.cropDropdown()
			) {
				// One menu entry per option, in the order given by sortedOptions.
				typeOptions.forEach {
					DropdownMenuItem(
						modifier = Modifier
							.animateContentSize()
							.padding(vertical = 4.dp),
						text = {
							Box(Modifier.fillMaxWidth()) {
								Text(
									modifier = Modifier.padding(8.dp),
									text = stringResource(it.textId)
								)
							}
						},
						onClick = {
							if (selectedDocType != it) {
								// Switching to a different type clears serial, number and date,
								// because their formats and lengths depend on the type.
								// Organization, its code and the IIAN are kept, and the issuer
								// code error is cleared. Picking the same type again keeps
								// everything.
								isOrganizationCodeInvalid = false
								serial.value = ""
								number.value = ""
								issuedDate.value = ""
							}
							selectedDocType = it
							expanded = false
						}
					)
				}
			}
		}

		Column(
			Modifier.padding(vertical = verticalPadding),
			verticalArrangement = Arrangement.spacedBy(verticalPadding)
		) {
			FormRow {
				Text("Серия", Modifier.weight(0.3f))
				// Edits are filtered through the current type's serial filter, so pasted
				// non-digits are dropped. The mask only changes the display, not the stored
				// digits.
				TextEdit(
					value = serial.value,
					onValueChange = {
						serial.value = inputOptions.value.serialValidator(it)
						isSerialInvalid = false
					},
					modifier = Modifier.weight(0.7f),
					enabled = enabled,
					visualTransformation = inputOptions.value.serialMask,
					isError = isSerialInvalid,
					keyboardOptions = inputOptions.value.serialKeyboardOptions,
					placeholder = if (enabled) inputOptions.value.serialPlaceholder else null
				)
			}
			FormRow {
				Text("Номер", Modifier.weight(0.3f))
				// Same filter-then-clear-error pattern as the serial field; this field passes no
				// placeholder or keyboard options, so the text field's defaults apply.
				TextEdit(
					value = number.value,
					onValueChange = {
						number.value = inputOptions.value.numberValidator(it)
						isNumberInvalid = false
					},
					modifier = Modifier.weight(0.7f),
					enabled = enabled,
					visualTransformation = inputOptions.value.numberMask,
					isError = isNumberInvalid
				)
			}
			FormRow {
				Text("Дата выдачи", Modifier.weight(0.3f))
				// Stores only the filtered digits, such as "01022020". The dots come from the
				// mask, and the stored digits are turned into a date only on save.
				TextEdit(
					value = issuedDate.value,
					onValueChange = {
						issuedDate.value = inputOptions.value.issueDateValidator(it)
						isIssuedDateInvalid = false
					},
					modifier = Modifier.weight(0.7f),
					enabled = enabled,
					placeholder = if (enabled) {
						ComposableSingletonsIdentityDocumentFormKt.datePlaceholder
					} else {
						null
					},
					visualTransformation = MaskVisualTransformation("##.##.####"),
					isError = isIssuedDateInvalid,
					keyboardOptions = KeyboardOptions(
						keyboardType = KeyboardType.Number,
						imeAction = ImeAction.Next
					)
				)
			}
		}
		Text(
			text = "Кем выдан",
			modifier = Modifier.padding(bottom = verticalPadding)
		)
		TextEdit(
			value = organization.value,
			onValueChange = {
				if (it.length < 1000) { //todo использовать LENGTH валидатор
					organization.value = it.filter { char -> !char.isWhitespace() || char == ' ' }
					isOrganizationInvalid = false
				}
			},
			modifier = Modifier
				.fillMaxWidth()
				.heightIn(min = 64.dp),
			singleLine = false,
			enabled = enabled,
			isError = isOrganizationInvalid,
			keyboardOptions = KeyboardOptions(
				imeAction = ImeAction.Next
			)
		)
		// The row is hidden for other types, but organizationCode keeps its value and is still
		// length-checked on save.
		if (selectedDocType == IdentityDocumentType.PassportRF) {
			FormRow(
				modifier = Modifier.padding(top = verticalPadding)
			) {
				Text(
					text = "Код подразделения",
					modifier = Modifier
						.weight(0.4f)
						.padding(end = 8.dp)
				)
				TextEdit(
					value = organizationCode.value,
					onValueChange = {
						organizationCode.value = inputOptions.value.issuerCodeValidator(it)
						isOrganizationCodeInvalid = false
					},
					modifier = Modifier.weight(0.6f),
					enabled = enabled,
					visualTransformation = inputOptions.value.issuerCodeMask,
					placeholder = if (enabled) inputOptions.value.issuerCodePlaceholder else null,
					isError = isOrganizationCodeInvalid,
					keyboardOptions = inputOptions.value.issuerCodeKeyboardOptions
				)
			}
		}

		HorizontalDivider(modifier = Modifier.padding(vertical = verticalPadding))

		TextH3("СНИЛС")
		Spacer(Modifier.height(verticalPadding))
		// Uses the same 11-digit filter as validateIIAN; the mask only groups the digits for
		// display.
		TextEdit(
			value = iian.value,
			onValueChange = {
				iian.value = iianValidator.value(it)
				isIianInvalid = false
			},
			modifier = Modifier.fillMaxWidth(),
			enabled = enabled,
			visualTransformation = MaskVisualTransformation("###-###-### ##"),
			isError = isIianInvalid,
			keyboardOptions = KeyboardOptions(
				keyboardType = KeyboardType.Number
			),
			placeholder = if (enabled) { ComposableSingletonsIdentityDocumentFormKt.snilsPlaceholder } else { null }
		)
		Spacer(Modifier.weight(1f))
		// The checks are separate if statements rather than one chained condition, so every
		// failing field is flagged in a single press instead of stopping at the first.
		PrimaryButton(
			"Сохранить",
			Modifier
				.align(Alignment.CenterHorizontally)
				.padding(top = verticalPadding),
			enabled = enabled,
			onClick = {
				keyboardController?.hide()
				focusManager.clearFocus()

				if (!validateInput(
						serial.value,
						inputOptions.value.serialRequired,
						inputOptions.value.serialLength
					)
				) {
					// Each check only sets its flag to true. Flags go back to false only when the
					// user edits that field (or, for the issuer code, changes the document type), so
					// an earlier failure still blocks saving until then.
					isSerialInvalid = true
				}
				if (!validateInput(
						number.value,
						inputOptions.value.numberRequired,
						inputOptions.value.numberLength
					)
				) {
					isNumberInvalid = true
				}
				if (!validateInput(
						organization.value,
						inputOptions.value.issuedByRequired,
						inputOptions.value.issuedByLength
					)
				) {
					isOrganizationInvalid = true
				}
				if (!validateInput(
						organizationCode.value,
						false,
						inputOptions.value.issuerCodeLength
					)
				) {
					// The issuer code is always treated as optional, so empty passes and any other
					// text must match issuerCodeLength when one is set.
					isOrganizationCodeInvalid = true
				}
				val validatedIssuedDate = DateUtils.validateDate(issuedDate.value)
				if (validatedIssuedDate.isNullOrEmpty()) {
					isIssuedDateInvalid = true
				}
				if (iian.value.isNotEmpty()) {
					if (!validateIIAN(iian.value)) {
						isIianInvalid = true
					}
				}
				if (isSerialInvalid || isNumberInvalid || isIssuedDateInvalid || isOrganizationInvalid || isOrganizationCodeInvalid || isIianInvalid) {
					// Checks the flags rather than fresh results, so a field flagged earlier and
					// not yet edited also blocks saving.
					return@PrimaryButton
				}

				onSave(
					IdentityDocument(
						selectedDocType.num,
						"",
						serial.value,
						number.value,
						validatedIssuedDate!!,
						organization.value,
						organizationCode.value
					),
					iian.value
				)
			}
		)
	}
}

/**
 * Lays out a label and field side by side; callers give their children weights such as 0.3/0.7 to
 * split the width. The 7 dp gap equals the form's verticalPadding.
 */
@Composable
fun FormRow(
	modifier: Modifier = Modifier,
	content: @Composable (RowScope.() -> Unit),
) {
	Row(
		modifier = modifier,
		horizontalArrangement = Arrangement.spacedBy(7.dp),
		verticalAlignment = Alignment.CenterVertically,
		content = content
	)
}
