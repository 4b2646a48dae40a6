/*
 * Builds the screen for creating a new profile and registers it as a navigation destination. The
 * screen shows a logo, then the profile form, then an optional privacy-policy link.
 * Personal-agreement text and its error come from PersonalAgreementModel state flows and are
 * handed to the form. The form also gets a callback that asks the model to load them, so each load
 * result comes back to the form through recomposition. The link opens the URL from the
 * bottomPrivatePolitic string with an ACTION_VIEW intent, and it is shown only when that string is
 * non-empty.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PersonalAgreementModel
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.Page

/**
 * Registers the AddProfileRoute destination in this graph. It always passes familyMemberMode =
 * false, unlike AddProfile's default of true, and leaves phone as null.
 */
fun NavGraphBuilder.AddFamilyProfile(onSubmit: (UserDataModel) -> Unit) {
    composable<AddProfileRoute>() {
        AddProfile(onSubmit, false)
    }
}

/**
 * Экран добавления нового профиля
 * onSubmit - функция принимает новый профиль и выполяет добавление
 */
@Composable
fun AddProfile(
    onSubmit: (UserDataModel) -> Unit,
    familyMemberMode: Boolean = true,
    phone: String? = null
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so agreement
    // state survives recomposition instead of being recreated.
    val viewModel: PersonalAgreementModel = viewModel()
    // collectAsState makes the screen recompose whenever the model emits new agreement text or a
    // new error.
    val personalAgreement by viewModel.text.collectAsState()
    val personalAgreementError by viewModel.error.collectAsState()
    // Resolved during composition because stringResource cannot be called inside the onClick
    // lambda.
    val privacyPolicy = stringResource(R.string.bottomPrivatePolitic)
    val context = LocalContext.current
    Page(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 20.dp)
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier
                .size(150.dp)
                .align(Alignment.CenterHorizontally)
        )
        Spacer(Modifier.height(20.dp))
        // Arguments are positional, so their order must match AddNewProfileForm's parameters. The
        // lambda forwards the form's request to the model, and the result returns through the two
        // collected values.
        AddNewProfileForm(
            familyMemberMode,
            phone,
            onSubmit,
            { viewModel.requestPersonalAgreement(it) },
            personalAgreement,
            personalAgreementError,
        )
        // With an empty policy string there is nothing to open, so neither the spacer nor the link
        // is drawn.
        if (privacyPolicy.isNotEmpty()) {
            Spacer(Modifier.weight(1f))
            ClickableText(
                stringResource(R.string.user_privacy_policy_url_text),
                Modifier
                    .padding(8.dp)
                    .align(Alignment.CenterHorizontally),
                onClick = {
                    try {
                        // startActivity throws when no installed app can handle the URI. The catch
                        // keeps such a click from crashing the screen.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy))
                        );
                    } catch (e: Exception) {
                        // Failures to open the link are ignored
                    }
                }
            )
        }
    }
}

/**
 * Navigates to the same route that AddFamilyProfile registers. A null navOptions keeps the
 * NavController's default behaviour.
 */
fun NavController.navigateToAddProfile(navOptions: NavOptions? = null) {
    this.navigate(AddProfileRoute, navOptions)
}
