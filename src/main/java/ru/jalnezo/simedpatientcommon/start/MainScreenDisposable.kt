/*
 * Implements a Compose effect result whose dispose unregisters the receivers of the consent view
 * model and then of the user data view model, whenever Compose disposes the effect.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.DisposableEffectResult
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

class MainScreenDisposable(private val consentModel: UserConsentViewModel, private val userModel: UserDataViewModel):
    DisposableEffectResult {
    override fun dispose() {
        consentModel.unregisterReceivers()
        userModel.unregisterReceivers()
    }
}
