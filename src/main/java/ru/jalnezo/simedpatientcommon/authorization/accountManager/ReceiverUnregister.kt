/*
 * Unregisters a settings broadcast receiver from its activity when a Compose DisposableEffect
 * ends, serving as that effect's cleanup result.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

class ReceiverUnregister(
    private val activity: ComponentActivity,
    private val receiver: SettingsUpdatesReceiver
) : DisposableEffectResult {
    override fun dispose() {
        activity.unregisterReceiver(receiver)
    }
}
