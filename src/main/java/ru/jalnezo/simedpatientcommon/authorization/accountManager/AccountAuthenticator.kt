/*
 * Connects the app to the Android account framework. addAccount does not create an account itself:
 * it returns an intent that opens PhoneLoginActivity. getAuthToken returns the token cached in
 * AccountManager. When that token is blank, it asks ApplicationDataManager's auth manager for a
 * fresh one, and it returns an error bundle when neither yields a token. The other overrides
 * return null.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.accounts.NetworkErrorException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager

class AccountAuthenticator(
    private val mContext: Context
) : AbstractAccountAuthenticator(mContext)
{
    override fun addAccount(
        response: AccountAuthenticatorResponse,
        accountType: String,
        authTokenType: String,
        requiredFeatures: Array<String?>?,
        options: Bundle
    ): Bundle
    {
        // Placing this intent under KEY_INTENT makes AccountManager start the login screen. The
        // response, account type, token type and new-account flag travel as extras, and
        // PhoneLoginActivity later copies all of its extras onto the main activity it opens.
        val intent = Intent(mContext, PhoneLoginActivity::class.java)
            .apply {
                putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType)
                putExtra(PhoneLoginActivity.ARG_AUTH_TOKEN_TYPE, authTokenType)
                putExtra(PhoneLoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true)
            }
        val bundle = Bundle()
        bundle.putParcelable(AccountManager.KEY_INTENT, intent)
        return bundle
    }

    @Throws(NetworkErrorException::class)
    override fun getAuthToken(
        response: AccountAuthenticatorResponse,
        account: Account,
        authTokenType: String,
        options: Bundle
    ): Bundle?
    {
        val am = AccountManager.get(mContext)
        // peekAuthToken only reads the cached token and makes no request. It returns null when
        // nothing is cached for this account and token type.
        var authToken = am.peekAuthToken(account, authTokenType)

        // Lets give another try to authenticate the user
        if (authToken.isNullOrBlank())
        {
            val appManager = ApplicationDataManager.getInstance(mContext)
            // A blank cached token triggers the refresh, not only a missing one. The refresh
            // result replaces authToken, so a null result here falls through to the error bundle.
            authToken = appManager.authManager.updateToken()
        }

        // If we get an authToken - we return it
        if (!authToken.isNullOrBlank())
        {
            // isNullOrBlank also rejects a refreshed token that is empty or whitespace. Only a
            // non-blank token is returned, together with the account name and type.
            val result = Bundle()
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken)
            return result
        }
        // With no token, either cached or refreshed, an error bundle is returned so the caller
        // gets an answer.
        val error = Bundle()
        error.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION)
        error.putString(AccountManager.KEY_ERROR_MESSAGE, "No auth token available")
        return error
    }

    @Throws(NetworkErrorException::class)
    override fun hasFeatures(response: AccountAuthenticatorResponse, account: Account, features: Array<String>): Bundle?
    {
        return null
    }

    @Throws(NetworkErrorException::class)
    override fun updateCredentials(
        response: AccountAuthenticatorResponse,
        account: Account, authTokenType: String, options: Bundle
    ): Bundle?
    {
        return null
    }

    @Throws(NetworkErrorException::class)
    override fun confirmCredentials(response: AccountAuthenticatorResponse, account: Account, options: Bundle): Bundle?
    {
        return null
    }

    override fun getAuthTokenLabel(authTokenType: String): String?
    {
        return null
    }

    override fun editProperties(response: AccountAuthenticatorResponse, accountType: String): Bundle?
    {
        return null
    }

}
