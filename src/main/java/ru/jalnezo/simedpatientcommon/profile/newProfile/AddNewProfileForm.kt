/*
 * Renders a Compose form for adding a profile: surname, name and patronymic fields that accept
 * letters only, a digit-only birth date, a sex choice, a consent checkbox with a link to the
 * personal-data agreement, and a confirm button. All input lives in remembered state inside
 * AddNewProfileForm. Each field's change handler clears its own error flag and marks the form
 * dirty, while validateInput sets error flags and clears dirty. Tapping the agreement link
 * validates the fields, sends the data through onSubmitWithAgreement if anything changed since the
 * last validation, and opens PersonalAgreementDialog, whose callbacks set the consent checkbox.
 * The confirm button needs that consent, validates again and hands a filled UserDataModel to
 * onSubmit.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.PersonalAgreementDialog
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils
import ru.jalnezo.simedpatientcommon.R

/**
 * Keeps only characters for which isLetter is true, so digits, spaces and hyphens are dropped; for
 * example "Анна-Мария 2" becomes "АннаМария". All three name fields use it.
 */
private fun letterInputFilter(string: String): String {
    return string.filter { it.isLetter() }
}

private fun numericInputFilter(string: String, maxLen: Int): String {
    // Input keeps only digits, cut to maxLen. For example, with maxLen 8, "1a2b3c4d5" becomes
    // "12345" and a pasted "01.02.1990" becomes "01021990".
    return string.filter { it.isDigit() }.take(maxLen)
}

/**
 * Horizontal gap of the shared default control padding, placed between the date field and the sex
 * selector and between the checkbox and the consent text.
 */
@Composable
private fun HPadding() {
    Spacer(
        modifier = Modifier.width(
            dimensionResource(
                R.dimen.default_control_padding
            )
        )
    )
}

/**
 * withRole chooses whether the top row is a family-role dropdown or the read-only phone. phone is
 * copied into the submitted model only when non-null. document and agreementText go straight to
 * PersonalAgreementDialog. onSubmitWithAgreement receives data from the agreement link before the
 * dialog opens, and onSubmit receives data from the confirm button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddNewProfileForm(
    withRole: Boolean = true,
    phone: String? = null,
    onSubmit: (UserDataModel) -> Unit = {},
    onSubmitWithAgreement: (UserDataModel) -> Unit = {},
    document: DocumentData? = null,
    agreementText: String? = null
) {

    val focusManager = LocalFocusManager.current
    // Starts at FamilyRole.Other and changes only from the dropdown, so when withRole is false the
    // confirm button still submits Other's type.
    var role by remember { mutableStateOf(FamilyRole.Other) }
    var expanded by remember { mutableStateOf(false) }
    // Remembered, so FamilyRole.sortedOptions is read on first composition only.
    val roles = remember { FamilyRole.sortedOptions }
    var name by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var patronymic by remember { mutableStateOf("") }
    var dob by remember { mutableStateOf("") }
    // Becomes true after the first confirm that passes validation, and nothing in this form sets
    // it back, so the confirm button stays disabled afterwards.
    var afterUCConfirm by remember { mutableStateOf(false) }
    // Holds a string resource id, not a boolean; both submit paths compare it with
    // R.string.sex_male, so any other id counts as female.
    var sex by remember { mutableIntStateOf(R.string.sex_male) }
    // Set by the checkbox and by the dialog's accept and dismiss callbacks; it gates the confirm
    // button.
    var ucConfirm by remember { mutableStateOf(false) }
    // These error flags are set to true only by validateInput and cleared only by the matching
    // field's change handler when the new value is non-empty.
    var isNameInvalid by remember { mutableStateOf(false) }
    var isLastNameInvalid by remember { mutableStateOf(false) }
    var isPatronymicInvalid by remember { mutableStateOf(false) }
    var isDobInvalid by remember { mutableStateOf(false) }
    var showPersonalAgreement by remember { mutableStateOf(false) }
    // True means input changed since the last validateInput call; starting true makes the first
    // tap on the agreement link always send data through onSubmitWithAgreement.
    var dirty by remember { mutableStateOf(true) }
    // Only the coloured part carries the "policy" annotation, so the click handler reacts only to
    // taps on that span; the annotation's value is never read.
    val ucString = buildAnnotatedString {
        append("Соглашаюсь на обработку ")
        pushStringAnnotation("policy", "")
        withStyle(
            style = SpanStyle(
                color = colorResource(R.color.colorPrimary)
            )
        ) {
            append("персональных данных")
        }
        pop()
    }

    // Помечает пустые и некорректные поля, возвращает true, если все поля заполнены верно
     val validateInput : () -> Boolean = {
        if (name.isEmpty()) isNameInvalid = true
        if (lastName.isEmpty()) isLastNameInvalid = true
        if (patronymic.isEmpty()) isPatronymicInvalid = true
        if (DateUtils.validateDate(dob) == null) isDobInvalid = true
        dirty = false
         !(isNameInvalid || isLastNameInvalid || isPatronymicInvalid || isDobInvalid)
    }

    // The dialog stays in composition until its onDismissRequest clears the flag; its accept and
    // dismiss callbacks only set consent.
    if (showPersonalAgreement){
        PersonalAgreementDialog(doc = document,
            error = agreementText,
            onDismiss = { ucConfirm = false },
            onAccept = { ucConfirm = true },
            onDismissRequest = { showPersonalAgreement = false})
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(
            dimensionResource(
                R.dimen.default_control_padding
            )
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        if (withRole) {
            // onExpandedChange flips the current flag instead of using the value it is given, and
            // picking an option or dismissing the menu sets it to false.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = {
                    expanded = !expanded
                },
                modifier = Modifier
                    .padding(top = 7.dp)
                    .height(32.dp)
            ) {
                // Read-only anchor that shows role.text; menuAnchor positions the menu against
                // this field, and typing is ignored.
                TextEdit(
                    value = role.text,
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                    readOnly = true,
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(
                            expanded = expanded
                        )
                    }
                )
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = {
                        expanded = false
                    },
                    modifier = Modifier.cropDropdown()
                ) {
                    // Every option, the last one included, is followed by a divider. Choosing a
                    // role closes the menu but does not touch dirty.
                    roles.forEach { selOption ->
                        DropdownMenuItem(
                            text = { PrimaryText(text = selOption.text) },
                            onClick = {
                                role = selOption
                                expanded = false
                            },
                            modifier = Modifier.background(Color.White)
                        )
                        HorizontalDivider(color = colorResource(R.color.colorLine))
                    }
                }
            }
        } else {
            // With no role dropdown the phone is shown read-only through the "+7 (###) ###-##-##"
            // mask; a null phone shows an empty field.
            TextEdit(
                value = phone ?: "",
                onValueChange = { },
                readOnly = true,
                visualTransformation = MaskVisualTransformation("+7 (###) ###-##-##")
            )
        }

        TextEdit(
            value = lastName,
            onValueChange = {
                lastName = letterInputFilter(it)
                if (lastName.isNotEmpty()) {
                    // Clearing only on non-empty input means erasing the field does not flag it;
                    // the error appears again only at the next validateInput.
                    isLastNameInvalid = false
                }
                dirty = true
            },
            label = { PrimaryText(text = stringResource(R.string.last_name)) },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            ),
            isError = isLastNameInvalid
        )

        // Same letter filtering, error clearing and dirty marking as the surname field.
        TextEdit(
            value = name,
            onValueChange = {
                name = letterInputFilter(it)
                if (name.isNotEmpty()) {
                    isNameInvalid = false
                }
                dirty = true
            },
            label = { PrimaryText(text = stringResource(R.string.name)) },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            ),
            isError = isNameInvalid
        )

        TextEdit(
            value = patronymic,
            onValueChange = {
                patronymic = letterInputFilter(it)
                if (patronymic.isNotEmpty()) {
                    isPatronymicInvalid = false
                }
                dirty = true
            },
            label = { PrimaryText(text = stringResource(R.string.patronymic)) },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next
            ),
            isError = isPatronymicInvalid,
            modifier = Modifier.onFocusChanged { focusState ->
                if (!focusState.isFocused) {
                    // When the patronymic field loses focus, the sex follows
                    // StringUtils.isMalePatronymic: true selects male, false female, and null
                    // keeps the current choice. The checkbox and radio group call clearFocus,
                    // which can also cause this.
                    StringUtils.isMalePatronymic(patronymic)?.let {
                        if (it)
                            sex = R.string.sex_male
                        else
                            sex = R.string.sex_female
                    }
                }
            }
        )

        // IntrinsicSize.Min gives the row the date field's height, so the radio group's
        // fillMaxHeight matches it.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Stores up to eight raw digits, one per # of the mask; the mask only changes how they
            // are shown, so dob never holds the dots.
            TextEdit(
                value = dob,
                onValueChange = {
                    dob = numericInputFilter(it, 8)
                    if (dob.isNotEmpty()) {
                        // A non-empty but incomplete date such as "0102" clears the flag here;
                        // validateInput sets it again when DateUtils.validateDate returns null.
                        isDobInvalid = false
                    }
                    dirty = true
                },
                label = { PrimaryText(text = stringResource(R.string.birthdate)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(0.9f),
                visualTransformation = MaskVisualTransformation("##.##.####"),
                isError = isDobInvalid
            )

            HPadding()

            // Picking a sex marks the form dirty and clears focus, so the next agreement tap sends
            // the new value.
            RadioButtonGroup(
                options = listOf(R.string.sex_male, R.string.sex_female),
                modifier = Modifier.fillMaxHeight(),
                onOptionSelected = {
                    sex = it
                    focusManager.clearFocus()
                    dirty = true                   
                },
                selectedOption = sex,
                paddings = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = dimensionResource(R.dimen.default_control_padding)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Turning off minimum interactive size enforcement stops the checkbox from being
            // padded out to the Material minimum touch target, so it sits close to the consent
            // text.
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                // Toggling consent does not mark the form dirty.
                Checkbox(
                    checked = ucConfirm,
                    onCheckedChange = {
                        ucConfirm = it
                        focusManager.clearFocus()
                    },
                    colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.colorPrimary))
                )
            }
            HPadding()
            // getStringAnnotations with the same start and end returns annotations covering the
            // tapped offset, so taps on the plain text find none and do nothing.
            ClickableText(
                text = ucString,
                onClick = { offset ->
                    ucString.getStringAnnotations(tag = "policy", offset, offset)
                        .firstOrNull()?.let {
                            // Captured before validateInput, which resets dirty to false even when
                            // validation fails.
                            val wasDirty = dirty
                            if (!validateInput())
                                return@ClickableText
                            // For example, a first tap with fresh edits sends the data and opens
                            // the dialog; a second tap with no edits between only opens the
                            // dialog.
                            if (wasDirty) {
                                val userData = UserDataModel()
                                userData.Name = name.replaceFirstChar { it.titlecase() }
                                userData.Surname = lastName.replaceFirstChar { it.titlecase() }
                                userData.Patronymic = patronymic.replaceFirstChar { it.titlecase() }
                                // This path writes gender as "муж" or "жен", while the confirm
                                // button writes "M" or "W"; it also sets no Role or Phone.
                                userData.Gender = if (sex == R.string.sex_male) "муж" else "жен"
                                userData.Birthdate = DateUtils.validateDate(dob, "yyyy-MM-dd")
                                onSubmitWithAgreement(userData)
                            }
                            // Reached only after validation passes, so the dialog never opens
                            // while a field is flagged.
                            showPersonalAgreement = true
                        }
                },
                style = TextStyle(fontSize = 15.sp),
            )
        }

        // A failed validation returns early and leaves the button enabled. On success
        // afterUCConfirm is set before the model is built, so a second tap cannot submit again.
        // Names get their first letter title-cased, e.g. "иванов" becomes "Иванов", the birth date
        // comes from DateUtils.validateDate with the "yyyy-MM-dd" pattern, and the role's type is
        // sent even when the dropdown is hidden.
        PrimaryButton(
            text = stringResource(R.string.confirm),
            modifier = Modifier.fillMaxWidth(0.6f),
            enabled = ucConfirm && !afterUCConfirm,
            onClick = {
                if (!validateInput())
                    return@PrimaryButton
                afterUCConfirm = true
                val userData = UserDataModel()
                userData.Name = name.replaceFirstChar { it.titlecase() }
                userData.Surname = lastName.replaceFirstChar { it.titlecase() }
                userData.Patronymic = patronymic.replaceFirstChar { it.titlecase() }
                userData.Birthdate = DateUtils.validateDate(dob, "yyyy-MM-dd")
                userData.Gender = if (sex == R.string.sex_male) "M" else "W"
                userData.Role = role.type
                if (phone != null) {
                    // Without a phone the field keeps whatever value UserDataModel() gave it.
                    userData.Phone = phone
                }
                onSubmit(userData)
            }
        )
    }
}
