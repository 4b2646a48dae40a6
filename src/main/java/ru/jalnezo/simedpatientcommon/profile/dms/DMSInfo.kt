/*
 * Shows the user's insurance policies in a profile section, reading them from a DMSViewModel tied
 * to the hosting activity. The view model's policy list, loading flag and error are collected as
 * Compose state, so any change to them redraws the section. The header row shows a loading
 * indicator while loading and an add button otherwise. The add button passes null to
 * navigateToEditDMS and a tapped policy row passes that policy, so one callback serves both adding
 * and editing. A load error is shown inline when there is nothing to list, and as a toast when an
 * older list is still on screen.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun DMSInfo(
    navigateToEditDMS: (InsurancePolicy?) -> Unit
) {
    // The cast throws ClassCastException unless the context is a ComponentActivity. Using the
    // activity as the store owner means other viewModel calls for DMSViewModel in the same
    // activity get this same instance.
    val context = LocalContext.current as ComponentActivity

    val model : DMSViewModel = viewModel(
        viewModelStoreOwner = context
    )

    val policies by model.dmsPolicies.collectAsState()
    val isLoading by model.isLoadingPolicies.collectAsState()
    val error by model.dmsPoliciesError.collectAsState()

    // Keyed on error, so this runs on first composition and again only when the error value
    // changes. The toast is limited to a non-empty list because an empty list already shows the
    // error inline below.
    LaunchedEffect(error) {
        if (error != null && policies.isNotEmpty()) {
            context.runOnUiThread {
                Toast.makeText(
                    context,
                    "Не удалось обновить список полисов",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    // Строка заголовка с кнопкой добавления полиса ДМС
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {
        // With enforcement off, the IconButton and the indicator are not padded out to the minimum
        // touch size, so the header row stays compact.
        CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
            // Weight comes from the enclosing Row's scope, so the title takes whatever width is
            // left after the button or indicator.
            TextH3(
                stringResource(R.string.user_dms),
                modifier = Modifier.weight(0.9f)
            )
            // While loading, the indicator replaces the add button, so no new policy can be
            // started until the load finishes.
            if (isLoading) {
                LoadingIndicator(modifier = Modifier.padding(12.dp).size(16.dp))
            } else {
                IconButton(
                    onClick = { navigateToEditDMS(null) }
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = null
                    )
                }
            }
        }
    }

    // When the list is empty, a load error takes precedence over the plain "no policies" message.
    if (policies.isEmpty()) {
        if(error != null) {
            PrimaryTextError("Не удалось загрузить список полисов")
        } else {
            Text(
                text = stringResource(R.string.user_no_dms),
            )
        }
    } else {
        Column  {
            policies.forEachIndexed { index, policy ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .padding(vertical = 5.dp)
                        .clickable { navigateToEditDMS(policy) }
                ) {
                    Column(
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        modifier = Modifier
                            .weight(0.9f)
                    ) {
                        // A null or empty company name falls back to a placeholder, so the bold
                        // title line is never blank.
                        PrimaryBoldText(if (policy.company.name.isNullOrEmpty()) "Неизвестная компания" else policy.company.name)
                        if (!policy.number.isNullOrEmpty()) {
                            Text(
                                text = "Номер: ${policy.number}",
                            )
                        }
                        // The expiry line appears only for policies with Success status and a
                        // non-empty end date. isDateValid then chooses between the reformatted end
                        // date and an expired warning.
                        if (!policy.dateEnd.isNullOrEmpty() && policy.status == ActionStatus.Success) {
                            if (policy.isDateValid) {
                                Text(
                                    text = "Срок действия: ${DateUtils.reformatDate(policy.dateEnd!!)}",
                                    color = colorResource(id = R.color.colorTextSecondary)
                                )
                            } else {
                                PrimaryTextError("Истёк срок действия")
                            }
                        }
                        // The status adds one more line. Sent shows a waiting message.
                        // InternalError and Error show policy.error, or a generic text when that
                        // is null.
                        when(policy.status) {
                            ActionStatus.Sent -> {
                                Text(
                                    text = "Ожидается ответ из клиники ...",
                                    color = colorResource(id = R.color.colorTextSecondary)
                                )
                            }
                            ActionStatus.InternalError,
                            ActionStatus.Error -> {
                                val text = policy.error ?: "Неизвестная ошибка";
                                PrimaryTextError(text)
                            }
                            else -> {
                                // ничего не делаем
                            }
                        }
                    }

                    // The trailing slot shows a spinner for Sent, otherwise an error icon when
                    // hasError() is true, and nothing in other cases.
                    if (policy.status == ActionStatus.Sent) {
                        LoadingIndicator()
                    } else if (policy.hasError()) {
                        Image(
                            painterResource(R.drawable.ic_baseline_error_outline_24),
                            null,
                            modifier = Modifier
                                .width(16.dp)
                        )
                    }
                }
                // Dividers go only between rows. For example, three policies get dividers after
                // indexes 0 and 1, and a single policy gets none.
                if(index < policies.size - 1) {
                    HorizontalDivider()
                }
            }
        }
    }
}
