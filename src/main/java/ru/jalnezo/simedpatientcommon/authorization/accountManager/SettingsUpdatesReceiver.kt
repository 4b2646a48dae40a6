/*
 * Receives settings-update broadcasts and re-reads the phone validation mode into a shared
 * MutableIntState, so that composables reading that state recompose with the new value.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType

class SettingsUpdatesReceiver(
    private val phoneValidationMode: MutableIntState
): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context the setting cannot be read, so the previous mode is kept.
        if(context!=null)
            phoneValidationMode.intValue = SettingsManager.getIntOption(context, SettingType.PhoneValidationMode)
    }

}
