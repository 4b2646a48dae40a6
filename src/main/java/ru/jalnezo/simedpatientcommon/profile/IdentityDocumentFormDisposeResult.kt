package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect that has nothing to release.
 */
class IdentityDocumentFormDisposeResult : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release when the effect leaves the composition.
    }
}
