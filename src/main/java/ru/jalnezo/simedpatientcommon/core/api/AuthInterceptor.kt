/*
 * Adds a bearer token to each outgoing request unless the caller marked it with the Authorization
 * value "none", in which case that marker header is removed before sending.
 */
package ru.jalnezo.simedpatientcommon.core.api

import okhttp3.Interceptor
import okhttp3.Response
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils

class AuthInterceptor(
    private val tokenManager: AccountUtils
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()

        if (originalRequest.headers["Authorization"] == "none") {
            // Будем считать, что если заголовок авторизации такой, то его не нужно добавлять
            requestBuilder.removeHeader("Authorization")
        }
        else {
            // With no stored token, the request goes out without any Authorization header.
            tokenManager.token?.let { token ->
                requestBuilder.addHeader("Authorization", "Bearer $token")
            }
        }

        val request = requestBuilder.build()

        return chain.proceed(request)
    }
}
