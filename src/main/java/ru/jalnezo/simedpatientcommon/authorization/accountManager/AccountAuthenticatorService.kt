/*
 * Creates the authenticator once in onCreate and returns its binder from every onBind; the system
 * calls onCreate before onBind, so the lateinit field is always set by then.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The service the manifest registers for android.accounts.AccountAuthenticator: it hands the
 * system the binder of this app's AccountAuthenticator.
 */
class AccountAuthenticatorService : Service() {
    private lateinit var authenticator: AccountAuthenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = AccountAuthenticator(this)
    }

    override fun onBind(intent: Intent): IBinder? = authenticator.iBinder
}
