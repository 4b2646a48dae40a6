/*
 * Renders a scrollable profile screen for a patient: a header, read-only personal data, identity
 * document status, an optional insurance block and an optional contract-signing block. ProfileInfo
 * keeps no state of its own except whether the role menu is open. Every change to role, deletion,
 * document, signature or policy goes out through a callback, and the screen shows it only once the
 * caller passes new values back in. BasicUserInfo builds its fields from StaticTextField inside
 * ControlsColumn, and ActionStatus values decide which spinner, error icon, message and button
 * state appear.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.dms.DMSInfo
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.ToolButton
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

/**
 * Stacks its content vertically with the default control padding between children, so every label
 * and field pair in BasicUserInfo gets the same spacing.
 */
@Composable
private fun ControlsColumn(content: @Composable ColumnScope.() -> Unit = {}) =
    Column(
        Modifier,
        verticalArrangement = Arrangement.spacedBy(
            dimensionResource(id = R.dimen.default_control_padding)
        )
    ) {
        content()
    }

/**
 * Shows text that cannot be edited or focused: input is ignored, focus is refused, and null text
 * is shown as an empty field. The enable flag only greys the field out, while error switches it to
 * the error style.
 */
@Composable
private fun StaticTextField(
    text: String?, modifier: Modifier = Modifier, enable: Boolean = true, error: Boolean = false
) {
    TextEdit(value = text ?: "",
        enabled = enable,
        readOnly = true,
        isError = error,
        modifier = modifier.focusProperties { canFocus = false },
        onValueChange = { })
}

/**
 * Shows the user's name parts, sex and birthdate as read-only fields, each under its own label.
 */
@Composable
private fun BasicUserInfo(user: UserDataModel) {
    ControlsColumn {
        Text(stringResource(id = R.string.surname))
        StaticTextField(user.Surname)
        Text(stringResource(id = R.string.name))
        StaticTextField(user.Name)
        Text(stringResource(id = R.string.patronimyc))
        StaticTextField(user.Patronymic)
        Text(stringResource(id = R.string.sex))
        val sexLabels = listOf(R.string.sex_male, R.string.sex_female)
        // Gender must not be empty, because first() throws on an empty string. Only the first
        // character counts: a lowercase Cyrillic "м" or Latin "m" selects male. For example,
        // "Male" becomes "m" and selects male, while "Ж" or "F" selects female.
        val selected =
            if (user.Gender.first().toString().lowercase() == "м" || user.Gender.first()
                    .toString()
                    .lowercase() == "m"
            )
                R.string.sex_male else R.string.sex_female
        RadioButtonGroup(options = sexLabels, selectedOption = selected)
        Text(stringResource(id = R.string.birthdate))
        StaticTextField(user.birthdateText())
    }
}

/**
 * Callers drive the whole screen through parameters and callbacks. For example, picking a role
 * only calls onUserRoleChanged, and the title keeps showing the old role until the caller passes
 * in a user whose Role has changed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileInfo(
    user: UserDataModel,
    mainUser: UserDataModel,
    identityDoc: IdentityDocument? = null,
    identityDocStatus: ActionStatus? = null,
    contractNumber: String? = null,
    showDms: Boolean,
    showContract: Boolean = false,
    canSign: Boolean = false,
    contractStatus: ActionStatus? = null,
    contractError: String? = null,
    onPolicyChanged: (InsurancePolicy?) -> Unit = {},
    onEditIdentityDoc: () -> Unit = {},
    onDoSignDocument: () -> Unit = {},
    onShowSignedContract: () -> Unit = {},
    onUserDeleteRequest: () -> Unit = {},
    onUserRoleChanged: (FamilyRole) -> Unit = {},
    minSignableAge: Int = 0
) {
    // Remembered, so the role menu stays open or closed across recompositions of this screen.
    var operationMenuExpanded by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(state = rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start
    ) {
        Header(content = {
            if (user.PatientId == mainUser.PatientId) {
                TextH1(text = stringResource(id = R.string.profile))
            } else {
                ExposedDropdownMenuBox(expanded = operationMenuExpanded,
                    onExpandedChange = { operationMenuExpanded = !operationMenuExpanded },
                    modifier = Modifier.weight(0.9f)) {
                    // If the Role number does not match a known FamilyRole, the title shows Other.
                    val role = FamilyRole.fromInt(user.Role) ?: FamilyRole.Other
                    TextH1(role.text, modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth())
                    ExposedDropdownMenu(expanded = operationMenuExpanded,
                        onDismissRequest = { operationMenuExpanded = false },
                        modifier = Modifier.cropDropdown()) {
                        // Each option closes the menu before reporting the chosen role, so the
                        // menu does not stay open after a choice.
                        FamilyRole.sortedOptions.forEach { role ->
                            DropdownMenuItem(text = {
                                Text(role.text, fontWeight = FontWeight.Normal)
                            },
                                onClick = {
                                    operationMenuExpanded = false
                                    onUserRoleChanged(role)
                                },
                                modifier = Modifier.background(Color.White))
                            HorizontalDivider(color = colorResource(R.color.colorLine)) }
                    }}
                // Opens the same menu that tapping the role title toggles.
                ToolButton({ operationMenuExpanded = true },
                    Icons.Default.Create,
                    modifier = Modifier.size(24.dp))
                ToolButton(onClick = onUserDeleteRequest,
                    painter = painterResource(R.drawable.ic_baseline_delete_24))
            } })

        BasicUserInfo(user)
        Divider(Modifier.padding(0.dp))
        Row(horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically) {
            // Turning off the minimum touch-target size keeps the edit button from growing to the
            // enforced minimum, so the row stays as tall as its heading.
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                TextH3(stringResource(id = R.string.user_identity_doc),
                    modifier = Modifier.weight(0.9f))
                IconButton(onClick = onEditIdentityDoc, content = ComposableSingletonsProfileInfoKt.editIcon)
            } }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top) {
            // A disabled field shows the document's text, or a "missing" message when there is no
            // document. It turns red on either error status.
            StaticTextField(modifier = Modifier.weight(0.9f),
                enable = false,
                text = identityDoc?.asString() ?: stringResource(R.string.user_identity_doc_missing),
                error = identityDocStatus == ActionStatus.Error || identityDocStatus == ActionStatus.InternalError)
            // Sent shows a spinner and either error status shows an error icon. Any other status
            // adds nothing next to the field.
            if (identityDocStatus == ActionStatus.Sent) {
                LoadingIndicator()
            } else if (identityDocStatus == ActionStatus.Error || identityDocStatus == ActionStatus.InternalError) {
                Image(painterResource(R.drawable.ic_baseline_error_outline_24),
                    modifier = Modifier.width(16.dp),
                    contentDescription = null)
            }
        }
        if (showDms) {
            Divider(Modifier.padding(0.dp))
            DMSInfo(onPolicyChanged)
        }
        if (showContract) {
            Divider(Modifier.padding(0.dp))
            TextH3(text = stringResource(id = R.string.user_contract))
            // Without a signature, the message depends on contractStatus, and the sign button is
            // offered below it.
            if (!canSign) {
                when (contractStatus) {
                    ActionStatus.Sent -> {
                        Row(horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top) {
                            Text(stringResource(id = R.string.sign_contract_waiting),
                                modifier = Modifier.weight(0.9f))
                            LoadingIndicator()
                        }
                    }

                    ActionStatus.Error, ActionStatus.InternalError -> {
                        PrimaryTextError(text = stringResource(id = R.string.sign_contract_error))
                        if (contractError != null) {
                            // Guarded by the null check just above, so contractError is never null
                            // here.
                            PrimaryTextError(text = contractError!!)
                        }
                    }

                    null, ActionStatus.Invalid -> {
                        // Shown only when both the user and the main user are younger than
                        // minSignableAge. For example, with a minimum of 18, ages 14 and 15 ask
                        // for a legal person, while ages 14 and 40 show the plain missing-contract
                        // message.
                        if (user.age < minSignableAge && mainUser.age < minSignableAge) {
                            PrimaryTextError(stringResource(R.string.sign_contract_need_legal_person))
                        } else {
                            PrimaryTextError(text = stringResource(id = R.string.user_contract_missing))
                        }
                    }

                    else -> {}
                }
                Spacer(Modifier.weight(1f))
                PrimaryButton(onClick = onDoSignDocument,
                    text = stringResource(R.string.sign_contract_do_sign),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = contractStatus != ActionStatus.Sent &&
                            (user.age >= minSignableAge || mainUser.age >= minSignableAge))
            } else { //can sign
                // When signing is possible, Sent shows a loading line. Every other status shows
                // the signed-contract text.
                if (contractStatus == ActionStatus.Sent) {
                    Row(horizontalArrangement = Arrangement.SpaceBetween,
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top) {
                        Text(stringResource(R.string.sign_contract_loading))
                        LoadingIndicator()
                    }
                } else {
                    Text(text = stringResource(id = R.string.sign_contract_signed))
                }
                Spacer(Modifier.weight(1f))
                PrimaryButton(onClick = onShowSignedContract,
                    text = stringResource(if (contractStatus == ActionStatus.Success) R.string.sign_contract_show else R.string.sign_contract_load),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = contractStatus != ActionStatus.Sent)
            }
        }

    }

}
