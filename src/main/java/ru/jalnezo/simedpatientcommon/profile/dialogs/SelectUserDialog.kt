package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

/**
 * Icon lambda for the select-user dialog; the image is decorative, so it has no content
 * description for accessibility.
 */
internal val selectUserDialogIcon: @Composable
                    (AnimatedVisibilityScope.() -> Unit) =
                    { Image(painterResource(R.drawable.ic_baseline_check_24), null) }
