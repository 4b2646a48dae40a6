/*
 * Calls the account authenticator through its binder interface, as the system would, for a
 * signed-in patient's account. signedInAccount gives each test a fresh process with that account,
 * grants the account manager permission and binds AccountAuthenticatorService with the
 * authenticator action. Answers arrive asynchronously through response into the results queue, and
 * each test takes them with a 10-second poll.
 */
package ru.jalnezo.simedpatientcommon.start

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountAuthenticatorService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient

/** Job 34: the system reaches the account through the authenticator service (against the stub server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = SimedApplication::class)
class AccountAuthenticatorTest {
    /**
     * Every answer lands here as a Bundle, so a test blocks on poll instead of on the binder call.
     */
    private val results = LinkedBlockingQueue<Bundle>()
    private val response = object : IAccountAuthenticatorResponse.Stub() {
        override fun onResult(value: Bundle) { results.add(value) }
        override fun onRequestContinued() {}
        // An error answer becomes a bundle holding only the message under "error"; getInt on its
        // missing error code key returns 0.
        override fun onError(code: Int, message: String?) { results.add(Bundle().apply { putString("error", message) }) }
    }

    /** A signed-in patient's account and the authenticator the system binds. */
    private fun signedInAccount(): Triple<AccountManager, Account, IAccountAuthenticator> {
        // SignedInPatient's process and account helpers, called in this order, provide the stored
        // account.
        val app = SignedInPatient.freshProcess()
        SignedInPatient().account(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val accounts = AccountManager.get(app)
        val account = accounts.getAccountsByType(app.getString(R.string.account_type)).single()
        // The binder onBind returns for the authenticator action, wrapped below as the interface
        // the system uses.
        val binder = Robolectric.buildService(AccountAuthenticatorService::class.java).create().get()
            .onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        return Triple(accounts, account, IAccountAuthenticator.Stub.asInterface(binder))
    }

    /**
     * With the cached token invalidated, getAuthToken has to fetch a new one: it differs from the
     * old one and is cached under the same type. addAccount answers with an intent for the login
     * screen rather than creating an account.
     */
    @Test fun theServiceHandsTheSystemAFreshTokenAndTheSignUpScreenForANewAccount() {
        val (accounts, account, authenticator) = signedInAccount()
        val old = accounts.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE)
        accounts.invalidateAuthToken(account.type, old)
        authenticator.getAuthToken(response, account, AccountUtils.AUTH_TOKEN_TYPE, Bundle())
        val token = results.poll(10, TimeUnit.SECONDS)!!.getString(AccountManager.KEY_AUTHTOKEN)
        assertNotEquals(old, token)
        assertEquals(token, accounts.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE))

        authenticator.addAccount(response, account.type, AccountUtils.AUTH_TOKEN_TYPE, null, Bundle())
        // addAccount's bundle carries an intent under KEY_INTENT; a missing answer or intent fails
        // on !!.
        val login = results.poll(10, TimeUnit.SECONDS)!!.getParcelable(AccountManager.KEY_INTENT, Intent::class.java)!!
        assertEquals(PhoneLoginActivity::class.java.name, login.component!!.className)
    }

    /**
     * With no cached token and a wrong password, renewal fails and the answer carries
     * ERROR_CODE_BAD_AUTHENTICATION. If nothing arrives within 10 seconds, poll returns null and
     * the comparison with null fails.
     */
    @Test fun theServiceAnswersWithAnErrorWhenTheTokenCannotBeRenewed() {
        val (accounts, account, authenticator) = signedInAccount()
        accounts.invalidateAuthToken(account.type, accounts.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE))
        accounts.setPassword(account, "wrong")
        Thread.sleep(1100) // AccountUtils asks the server for a token at most once a second
        authenticator.getAuthToken(response, account, AccountUtils.AUTH_TOKEN_TYPE, Bundle())
        assertEquals(AccountManager.ERROR_CODE_BAD_AUTHENTICATION, results.poll(10, TimeUnit.SECONDS)?.getInt(AccountManager.KEY_ERROR_CODE))
    }
}
