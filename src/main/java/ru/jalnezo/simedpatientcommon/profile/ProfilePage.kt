/*
 * Builds the patient profile screen in Jetpack Compose: the main user's card, a family list, and a
 * two-step profile deletion flow. ProfilePage takes the main user, the user list and the banner
 * flag from an activity-scoped UserDataViewModel, and a request-block countdown from
 * PhoneConfirmationModel, and collects each of them as Compose state. Deletion first shows a
 * warning dialog built from the confirmation mode and the phone. Accepting it hands over to
 * PhoneConfirmDialog in delete mode, and only that dialog's success callback reaches
 * onProfileDeleted. The private row helpers draw each person with a name, a birthdate, a role or
 * phone, and an initials avatar.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryBoldText
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.TextH4
import ru.jalnezo.simedpatientcommon.ui.ClickableText

/**
 * Draws a 44 dp circular card that holds the user's initials. Both Name and Surname must be
 * non-empty, because first() is taken on each. An inactive avatar is drawn in colorDisabled
 * instead of colorPrimary and never responds to taps.
 */
@Composable
fun UserAvatar(
    user: UserDataModel,
    modifier: Modifier = Modifier,
    isActive: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    val size = 44.dp

    Card(
        modifier = modifier
            .size(size)
            .then(
                if (onClick != null && isActive) {
                    Modifier.clickable { onClick() }
                } else {
                    Modifier
                }
            ),
        shape = CircleShape,
        colors = CardDefaults.cardColors(
            containerColor = colorResource(
                if (isActive) R.color.colorPrimary
                else R.color.colorDisabled
            ),
            contentColor = colorResource(R.color.colorWhite)
        )
    ) {
        // Uppercases the first letter of the name and the first letter of the surname. For
        // example, Name "anna" and Surname "petrova" give "AP".
        val firstChar = Character.toUpperCase(user.Name.first())
        val lastChar = Character.toUpperCase(user.Surname.first())
        val initials = "$firstChar$lastChar"

        // fillMaxSize with wrapContentHeight makes the text span the whole circle and then centres
        // it vertically, while TextAlign.Center centres it horizontally.
        Text(
            text = initials,
            modifier = Modifier
                .fillMaxSize()
                .wrapContentHeight(),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * One tappable family row. The top line shows the name and, for unauthorized members, an error
 * icon. The second line shows the role on the left and the birthdate on the right.
 */
@Composable
internal fun FamilyMemberItem(model: UserDataModel, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(
                onClick = onClick
            )
            .fillMaxWidth()

            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            val fio = model.FIO()
            // The name takes weight 0.9 so the fixed 16 dp icon still fits at the row end when the
            // name is long.
            TextH4(fio, Modifier.weight(0.9f))
            if (!model.IsAuthorized) {
                Image(
                    painter = painterResource(id = R.drawable.ic_baseline_error_outline_24),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .width(16.dp)
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // There are two fallbacks. A null Role is replaced with Other's type before lookup,
            // and a lookup that returns null uses Other's text. So both a missing role and an
            // unknown role code display as Other.
            SecondaryText(FamilyRole.fromInt(model.Role ?: FamilyRole.Other.type)?.text ?: FamilyRole.Other.text)
            SecondaryText(
                model.birthdateText()
            )
        }
    }
}

/**
 * Main user card. On the left it shows the name, then a labels column and a values column side by
 * side; on the right it shows the avatar.
 */
@Composable
private fun MainUserItem(
    model: UserDataModel,
    onClick: () -> Unit = {},
    onAvatarClick: () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .clickable(
                onClick = onClick
            )
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .weight(0.9f)
                .padding(end = 7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            val fio = model.FIO()
            TextH4(fio)
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The labels column holds the birthdate and, when a phone exists, the phone label.
                // The values column next to it is aligned with it line by line.
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    SecondaryText(
                        model.birthdateText()
                    )
                    if (!model.Phone.isNullOrEmpty()) {
                        SecondaryText(stringResource(R.string.comm_phone))
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // This blank line fills the value column's first row so that the phone number
                    // lines up with the "phone" label and not with the birthdate.
                    SecondaryText("")
                    val phone = model.Phone
                    if (!phone.isNullOrEmpty()) {
                        // Adds the +7 prefix only when it is missing. For example, "9990000000"
                        // becomes "+79990000000", while "+79990000000" is shown unchanged.
                        val phoneText =
                            if(!phone.startsWith("+7")) ("+7$phone") else phone
                        SecondaryBoldText(phoneText)
                    }
                }
            }
        }
        Column(
            modifier = Modifier.height(IntrinsicSize.Max),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.End
        ) {
            // The avatar is always passed isActive = false, so it is drawn in the disabled colour
            // and the clickable branch in UserAvatar is not taken.
            UserAvatar(
                user = model,
                onClick = onAvatarClick,
                isActive = false
            )
        }
    }
}

/**
 * Warning dialog shown before profile deletion. The text explains whether the code will arrive by
 * SMS or by an incoming call, and it warns that after deletion the app stops working on all
 * devices. "Да" calls onAccept and "Нет" calls onDismiss; dismissing from outside also calls
 * onDismiss.
 */
@Composable
private fun DeleteProfileConfirmDialog(
    onDismiss: () -> Unit,
    onAccept: () -> Unit,
    isSMSMode: Boolean,
    phone: String
)
{
    val messageBF = if (isSMSMode) "Для подтверждения удаления профиля на телефон {phone} будет отправлен СМС код.\nПосле удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации. \nВы уверены, что хотите удалить профиль?" else
        "Для подтверждения удаления профиля на телефон {phone} поступит входящий вызов, в котором Вам будет сообщен проверочный код.\nПосле удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации.\nВы уверены, что хотите удалить профиль?"
    // The placeholder is replaced by " +7" followed by the raw phone, with no check for an
    // existing prefix. The remember call has no keys, so the message is computed once while the
    // dialog stays in composition and does not follow later changes to the phone or the mode.
    val message by remember { mutableStateOf(messageBF.replace("{phone}", " +7${phone}")) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onAccept,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(R.color.colorPrimary),
                ),
            ) {
                Text("Да")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(R.color.colorPrimary),
                ),
            ) {
                Text("Нет")
            }
        },
        title = {
            Text(stringResource(R.string.delete_profile))
        },
        text = {
            PrimaryText(message)
        },
        containerColor = Color.White
    )
}

/**
 * Profile screen entry point. The three view models are obtained with the activity as the
 * ViewModelStoreOwner, so their state is shared with other screens hosted by the same activity.
 * Every navigation and exit action is passed out as a callback.
 */
@Composable
fun ProfilePage(
    navigateToProfileInfo: (Int) -> Unit,
    navigateToAddProfile: () -> Unit,
    navigateToEditIdentityDoc: () -> Unit,
    onLogout: () -> Unit,
    onProfileDeleted: () -> Unit,
    onShowPrivacyPolicy: (String) -> Unit
) {
    // The cast requires this composable to be hosted directly in a ComponentActivity context. Any
    // other context throws a ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    val model = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val phoneConfirmationModel =
        viewModel<PhoneConfirmationModel>(viewModelStoreOwner = activity)

    val selectUserModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = activity)

    val mainUser by model.mainUser.collectAsState()
    val users by model.users.collectAsState()
    val isIdentityDocBannerHidden by model.isIdentityDocBannerHidden.collectAsState()

    val requestBlockedSecs by phoneConfirmationModel.requestBlockedSecs.collectAsState()
    // Any positive countdown counts as blocked. While blocked, the delete button is disabled and
    // the remaining seconds are shown above it.
    val isBlocked = requestBlockedSecs > 0
    // The two flags form a sequence: the delete button sets the confirm flag, and Accept clears it
    // and sets the delete flag. Dismissing either dialog clears only its own flag.
    var showDeleteProfileConfirmDialog by remember { mutableStateOf(false) }
    var showDeleteProfileDialog by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current

    if (showDeleteProfileConfirmDialog)
    {
        // The confirm flag is set only from the delete button, which is composed only inside the
        // mainUser != null branch, so the phone is read from a present user when this dialog
        // opens.
        DeleteProfileConfirmDialog(
            onDismiss = {
                showDeleteProfileConfirmDialog = false
            },
            onAccept = {
                showDeleteProfileDialog = true
                showDeleteProfileConfirmDialog = false
            },
            isSMSMode = phoneConfirmationModel.isSMSMode(),
            phone = mainUser!!.Phone)
    }
    if(showDeleteProfileDialog)
    {
        // On success the dialog is closed before onProfileDeleted runs, so it is not left open if
        // the caller navigates away.
        PhoneConfirmDialog(
            onDismiss = {
                showDeleteProfileDialog = false
            },
            onSuccess = {
                showDeleteProfileDialog = false
                onProfileDeleted()
            },
            mode = PhoneConfirmDialogMode.DeleteUser
        )
    }

    // Keyed on the delete-dialog flag, so the effect restarts every time the flag changes. It does
    // nothing while the dialog is open. After the dialog closes, and also on first composition
    // while the flag is still false, it hides the software keyboard.
    LaunchedEffect(showDeleteProfileDialog) {
        if (showDeleteProfileDialog) return@LaunchedEffect

        delay(100)// нужно переждать время обработки закрытия диалогового окна
        keyboardController?.hide()
    }

    Column(
        modifier = Modifier.padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageHeader("Мой профиль", padding = PageHeaderDefaultPaddings(
            end = 15.dp, bottom = 7.dp)) {
            // Logout is disabled until a main user is loaded.
            IconButton(onClick = onLogout, enabled = mainUser != null, content = ComposableSingletonsProfilePageKt.logoutIcon)
        }

        if (mainUser != null) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Visibility follows the model's banner flag. The close button asks the model to
                // hide the banner, and the submit button goes to identity document editing.
                AnimatedVisibility(visible = !isIdentityDocBannerHidden,modifier = Modifier.padding(horizontal = 15.dp)) {
                    IdentityDocumentBanner(onClose = {model.hideIdentityDocBanner()}, onSubmit = navigateToEditIdentityDoc)
                }
                // Tapping the card opens the profile info for the main user's PatientId. The
                // avatar callback would request the user selector, but the avatar is built
                // inactive.
                MainUserItem(
                    model = mainUser!!,
                    onClick = { navigateToProfileInfo(mainUser!!.PatientId) },
                    onAvatarClick = { selectUserModel.showSelectUser(true, true) }
                )
                HorizontalDivider()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TextH3(text = stringResource(R.string.my_family))
                    IconButton(
                        modifier = Modifier
                            .background(color = colorResource(R.color.colorPrimary), shape = RoundedCornerShape(50))
                            .size(26.dp, 26.dp),
                        onClick = navigateToAddProfile,
                        content = ComposableSingletonsProfilePageKt.addIcon
                    )
                }

                // A list with zero or one entries is shown as an empty family. With two or more
                // entries, every entry in users is listed.
                if(users.size <= 1)
                {
                    // weight(1f) makes the message take all the remaining height, which pushes the
                    // delete button and the policy link to the bottom of the column.
                    SecondaryText(text = stringResource(R.string.user_family_empty), modifier = Modifier
                        .padding(top = 10.dp)
                        .align(Alignment.CenterHorizontally)
                        .weight(1f))
                } else
                {
                    // The list also takes the remaining height with weight(1f), so it scrolls
                    // inside that space while the controls below stay visible.
                    LazyColumn(modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 15.dp)) {
                        // Each row opens the profile info for that member's own PatientId.
                        items(users) { user ->
                            FamilyMemberItem(user) {
                                navigateToProfileInfo(user.PatientId)
                            }
                        }
                    }
                }

                if(isBlocked) {
                    // This reads requestBlockedSecs on every recomposition, so the number follows
                    // the countdown flow as it ticks down.
                    SecondaryText("Запрос следующего кода возможен через $requestBlockedSecs сек.", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                }

                // The button only opens the warning dialog. The actual deletion happens later,
                // inside PhoneConfirmDialog.
                PrimaryButton(
                    text = stringResource(R.string.delete_profile),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally),
                    enabled = !isBlocked
                ) { showDeleteProfileConfirmDialog = true }
                // The policy link is shown only when this string resource is non-empty. Its text
                // is passed to onShowPrivacyPolicy, while a separate resource supplies the visible
                // link label.
                val privateText = stringResource(R.string.bottomPrivatePolitic)
                if (privateText.isNotEmpty()) {
                    val privateTextBlueText = stringResource(R.string.user_privacy_policy_url_text)
                    ClickableText(
                        text = privateTextBlueText,
                            modifier = Modifier
                                .padding(8.dp)
                                .align(Alignment.CenterHorizontally),
                        onClick = {
                            onShowPrivacyPolicy(privateText)
                        }
                    )
                }
            }
        } else {
            // Shown when no main user is available. In that state neither the family list nor any
            // of the deletion controls is composed.
            PrimaryText(
                text = stringResource(R.string.no_user_data),
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentHeight(),
                textAlign = TextAlign.Center
            )
        }
    }
}
