/*
 * Answers authentication challenges by fetching a fresh token and retrying the failed request with
 * it; requests sent without an Authorization header get no retry.
 */
package ru.jalnezo.simedpatientcommon.core.api

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils

class TokenAuthenticator(
    private val tokenManager: AccountUtils
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        val authHeader = response.request.header("Authorization")

        if (authHeader == null || authHeader == "none") {
            return null
        }

        // Token refreshes are serialized on this instance; a null token stops the retry, leaving
        // the failed response as the result.
        synchronized(this) {
            val newToken = tokenManager.updateToken() ?: return null

            return response.request.newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", "Bearer $newToken")
                .build()
        }
    }
}
