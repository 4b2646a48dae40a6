/*
 * Shows either a button for joining an online reception or, when the package named by
 * R.string.conferenceApp is not installed, red tappable text that calls onInstallAppClick. The
 * package check and the clinic's link-availability interval are each computed once and kept with
 * remember. Pressing the button either opens a timing dialog, launches a VIEW intent on the
 * reception's direct conference URL, or falls back to onInstallAppClick. Whether the dialog is
 * visible is held in a remembered flag, which the button sets and the dialog's OK button and
 * dismissal clear.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun StartOnlineReceptionButton(
    receptionRecord: ReceptionRecord,
    fontSize: TextUnit = TextUnit.Unspecified,
    onInstallAppClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The cast throws ClassCastException when the composition's context is not a
    // ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    val colorBlue = colorResource(id = R.color.colorBlueText)

    var showOnlineReceptionTimingDialog by remember { mutableStateOf(false) }

    // remember has no keys, so the setting is read on first composition only and is not re-read if
    // receptionRecord changes; 20 is passed as the fallback argument.
    val conferenceLinkAvailabilityInterval = remember {
        SettingsManager.getIntOption(activity, receptionRecord.medorgId, SettingType.ConferenceLinkIntervalAvailability, 20)
    }

    // colorBlue is captured on the first composition; later changes to the resource colour do not
    // reach this remembered string.
    val annotatedString = remember {
        buildAnnotatedString {
            append("Для участия в дистанционном приеме требуется ")
            // The "install" annotation wraps only the blue span, but the click handler below
            // ignores the offset, so a tap anywhere in the text triggers installation.
            pushStringAnnotation(
                tag = "install",
                annotation = "",
            )
            withStyle(
                style = SpanStyle(
                    color = colorBlue,
                )
            ) {
                append("установить приложение TrueConf")
            }
            pop()
        }
    }

    // getPackageInfo throws NameNotFoundException when the package is absent, and only that
    // exception is caught. The result is remembered, so installing the app while this composable
    // stays on screen does not swap in the button.
    val isConferenceAppInstalled = remember {
        try {
            activity.packageManager.getPackageInfo(
                activity.resources.getString(R.string.conferenceApp),
                PackageManager.GET_ACTIVITIES
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    if (showOnlineReceptionTimingDialog) {

        val dialogContainerColor = colorResource(id = R.color.colorWhite)
        val onDismiss = {
            showOnlineReceptionTimingDialog = false
        }

        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = { showOnlineReceptionTimingDialog = false },
                ) {
                    PrimaryText(text = stringResource(R.string.ok))
                }
            },
            icon = {
                PrimaryText(
                    text = "Дистанционный прием",
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                    PrimaryText(
                        text = String.format(stringResource(R.string.conference_will_be_available_later), conferenceLinkAvailabilityInterval)
                    )
            },
            containerColor = dialogContainerColor
        )
    }

    if (isConferenceAppInstalled) {
        // For example, with an interval of 20 and minutesToDate returning 45, 45 > 20 opens the
        // dialog; a return of 15 proceeds to launch. An interval of 0 or less skips the timing
        // check entirely.
        val onStartClick = {
            // Too early to join: the conference link opens only this many minutes before the reception
            if (conferenceLinkAvailabilityInterval > 0 &&
                DateUtils.minutesToDate(receptionRecord.time) > conferenceLinkAvailabilityInterval) {
                showOnlineReceptionTimingDialog = true
            } else {
                if (receptionRecord.conferenceType == "trueconf") {
                    val trueConf = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(receptionRecord.conferenceUrlDirect)
                    )
                    // Any exception from startActivity, such as no activity handling the URI,
                    // becomes a short toast instead of a crash. runOnUiThread runs the block at
                    // once when called on the UI thread.
                    try {
                        activity.startActivity(trueConf)
                    } catch (e: Exception) {
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Невозможно начать онлайн-прием",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                } else {
                    // Conference types other than "trueconf" go to onInstallAppClick even though
                    // the app is installed.
                    onInstallAppClick()
                }
            }
        }

        PrimaryButtonSmall(
            modifier = modifier,
            text = "Войти в онлайн-прием",
            onClick = onStartClick,
        )
    } else {

        // remember keyed on onInstallAppClick keeps the click lambda stable until the caller
        // passes a different callback.
        ClickableText(
            text = annotatedString,
            style = TextStyle(
                color = colorResource(id = R.color.colorRed),
                fontSize = fontSize,
            ),
            onClick = remember(onInstallAppClick) {
                {
                    onInstallAppClick()
                }
            }
        )
    }
}
