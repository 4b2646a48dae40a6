/*
 * Keeps an account of the app's account type, named by phone number, in AccountManager, and
 * mirrors its phone and auth token in memory. The init block loads the first account's name and
 * its cached token. The create, update and remove methods change the stored account and the fields
 * together. updateToken logs in again with getCredentials at most once per MIN_UPDATE_DELAY
 * milliseconds.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import java.util.Date

class AccountUtils (private val context: Context)
{
    private val accountManager: AccountManager
    private val accountType: String
    var phone: String? = null
        private set
    @Volatile
    var token: String? = null
        /**
         * The setter gets a different JVM name because its default name, setToken(String), would
         * clash with the public setToken method below.
         */
        @JvmName("assignToken") private set
    private val MIN_UPDATE_DELAY = 1000
    private var updateTime: Long = 0

    fun createAccount(phone: String, password: String, authToken: String)
    {
        val account = Account(phone, accountType)
        accountManager.addAccountExplicitly(account, password, null)
        accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, authToken)
        this.phone = phone
        token = authToken
    }

    fun updateAccount(phone: String, password: String, authToken: String)
    {
        val account = Account(phone, accountType)
        accountManager.setPassword(account, password)
        accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, authToken)
        this.phone = phone
        token = authToken
    }

    fun removeAccount()
    {
        val accountList = accountManager.accounts
            .filter { account -> account.type == accountType }

        for (account in accountList)
            accountManager.removeAccount(account, null, null)

        this.phone = null
        token = null
    }

    fun setToken(newToken: String)
    {
        token = newToken
        // The AccountManager copy is written only when an account named by the current phone
        // exists. The in-memory token is updated regardless.
        getAccount()?.let {
            accountManager.setAuthToken(it, AUTH_TOKEN_TYPE, newToken)
        }
    }

    suspend fun checkToken(): Boolean
    {
        return try
        {
            val service = ApiClient.getService(context)
            val response = service.checkToken()
            // Only a 401 reply counts as an invalid token. Any other status, and any exception
            // such as a network failure, yields true.
            response.code() != 401
        }
        catch (e: Exception)
        {
            true
        }
    }

    fun updateToken(): String?
    {
        synchronized(this) {
            // Example: if the last attempt finished at 5000 ms, a call at 5800 sees 800, which is
            // not above 1000, so it returns the current token without a request. A call at 6200
            // logs in again. The lock stops concurrent callers from starting parallel logins.
            if (Date().time - updateTime > MIN_UPDATE_DELAY)
            {
                token = try
                {
                    val (phone, password) = getCredentials()
                    ApiClient.getService(context).getToken(username = phone, password = password).execute().body()!!.access_token
                }
                catch (e: Exception)
                {
                    null
                }
                token?.let { setToken(it) }
                // The time is stamped even when the login failed, so a failure also blocks retries
                // for the delay.
                updateTime = Date().time
            }
            return token
        }
    }

    private fun getAccount(): Account?
    {
        return accountManager.getAccountsByType(accountType).firstOrNull { it.name == this.phone }
    }

    fun getCredentials(): Pair<String, String>
    {
        val password = accountManager.getPassword(getAccount())

        val phonePrefix = TokenPhonePrefixPreferences(context).setPhonePrefix()
        // A non-empty prefix is appended after @. For example, phone 123 with prefix abc gives the
        // username 123@abc.
        val username = phone + if (phonePrefix!!.isEmpty()) "" else "@$phonePrefix"

        return Pair(username, password)
    }

    fun reset()
    {
        token = null
    }

    val hasUser get() = phone != null

    companion object
    {
        const val AUTH_TOKEN_TYPE = "ru.jalnezo.patient"
    }

    init
    {
        accountManager = AccountManager.get(context)
        accountType = context.getString(R.string.account_type)

        val accounts = accountManager.getAccountsByType(accountType)

        this.phone = accounts.firstOrNull()?.name
        this.token = try
        {
            // With no account, getAccount() returns null, and peekAuthToken throws on a null
            // account, so the catch leaves token null.
            accountManager.peekAuthToken(getAccount(), AUTH_TOKEN_TYPE)
        }
        catch (e: Exception)
        {
            null
        }
    }
}
