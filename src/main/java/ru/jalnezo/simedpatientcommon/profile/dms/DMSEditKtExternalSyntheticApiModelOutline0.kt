/*
 * Groups static factory methods that share one overloaded name and build Android platform objects:
 * a keystore key spec builder, a notification channel and a fingerprint crypto object.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.app.NotificationChannel
import android.hardware.fingerprint.FingerprintManager
import android.security.keystore.KeyGenParameterSpec
import javax.crypto.Cipher

object DMSEditKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(str: String, i: Int): KeyGenParameterSpec.Builder {
        // The arguments go straight to the constructor.
        return KeyGenParameterSpec.Builder(str, i)
    }

    @JvmStatic
    fun m(str: String, charSequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(str, charSequence, i)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(cipher: Cipher): FingerprintManager.CryptoObject {
        return FingerprintManager.CryptoObject(cipher)
    }

    @JvmStatic
    fun `m$1`() {
    }
}
