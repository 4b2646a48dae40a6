/*
 * Builds screen top bars. Header is a plain fixed-height row that spreads its children to both
 * edges. PageHeader lays out an optional back arrow, a weighted title, caller actions and the
 * active user's avatar in one top-aligned row. It reads the active user and the user-picker
 * trigger from view models scoped to the hosting activity, so every header in that activity shares
 * the same instances.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar

/**
 * A null height falls back to 48dp, and SpaceBetween pushes the first and last children of content
 * to opposite edges.
 */
@Composable
fun Header(
    height: Dp? = null,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    content: @Composable RowScope.() -> Unit
) {

    Row(
        modifier = Modifier
            .height(height ?: 48.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = verticalAlignment,
        content = content)

}

/**
 * By default both sides get 15dp, the top gets 5dp and the bottom nothing, and each side can be
 * overridden on its own.
 */
fun PageHeaderDefaultPaddings(top: Dp = 5.dp, start: Dp = 15.dp, end: Dp = 15.dp, bottom: Dp = 0.dp): PaddingValues {
    return PaddingValues(start = start, end = end, top = top, bottom = bottom)
}

@Composable
fun PageHeader(
    text: String,
    compact: Boolean = true,
    showAvatar: Boolean = true,
    onAvatarClick: (() -> Unit)? = null,
    padding: PaddingValues = PageHeaderDefaultPaddings(),
    showBackButton: Boolean = false,
    actions: (@Composable () -> Unit)? = null
) {
    // PageHeader must be composed with a ComponentActivity as LocalContext, since any other
    // context makes this cast throw.
    val context = (LocalContext.current as ComponentActivity)

    // Passing the activity as store owner scopes both models to the activity, not to a single
    // screen, so their state is shared by every header it hosts.
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = context)
    val selectUserModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = context)
    // collectAsState recomposes the header whenever activeUser emits, and a null user hides the
    // avatar below.
    val activeUser by userModel.activeUser.collectAsState()
    // With no dispatcher owner in composition this is null, and the back arrow then does nothing.
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    Row(
        modifier = Modifier
            .padding(padding)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The back arrow does what system back does on this screen.
        if (showBackButton) {
            IconButton(
                onClick = { backDispatcher?.onBackPressed() },
                modifier = Modifier.padding(top = 8.dp).size(32.dp)
            ) {
                Icon(painterResource(R.drawable.arrow_left), null, tint = colorResource(R.color.colorPrimary))
            }
        }
        TextH1(
            text,
            modifier = Modifier
                .weight(0.9f)
        )
        if (actions != null)
        {
            actions()
        }

        if (showAvatar) {
            activeUser?.let { user ->
                UserAvatar(
                    user,
                    Modifier
                        .padding(top = 5.dp),
                    compact, onClick = onAvatarClick ?: {
                        // Without onAvatarClick, tapping the avatar asks the shared
                        // selectUserModel to show the user picker.
                        selectUserModel.showSelectUser()
                    }
                )
            }
        }
    }
}
