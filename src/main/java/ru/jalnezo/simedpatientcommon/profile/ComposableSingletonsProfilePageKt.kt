/*
 * Holds shared composable pieces for the profile page: yes and no button labels, a profile
 * deletion title, and two icons. The icons come from drawable resources and use color-resource
 * tints.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.TextH3

object ComposableSingletonsProfilePageKt {
    /**
     * The RowScope receiver matches content slots that are laid out in a row; the label is a
     * literal string, not a string resource.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = "ДА"
        )
    }
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "НЕТ"
        )
    }
    /**
     * Title text "Удаление профиля" (profile deletion), drawn in the TextH3 style.
     */
    internal val lambda_3: @Composable () -> Unit = {
        TextH3(
            "Удаление профиля"
        )
    }
    /**
     * Drawn at 36dp, larger than the 24dp edit icon used in the profile info view.
     */
    internal val logoutIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_baseline_exit_to_app_24),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = colorResource(R.color.colorPrimary)
        )
    }
    /**
     * Tinted white, unlike the primary-colored icons, and left at its intrinsic size because it
     * sets no size modifier.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_baseline_add_24),
            contentDescription = null,
            tint = colorResource(R.color.colorWhite)
        )
    }
}
