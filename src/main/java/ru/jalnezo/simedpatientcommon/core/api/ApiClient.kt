/*
 * Builds one Retrofit ApiService on first use and caches it, backed by an OkHttpClient that
 * attaches auth headers, retries on authentication challenges and uses 30-second read and connect
 * timeouts. The base URL and client come from the context passed on that first call and stay fixed
 * afterwards. Below Android 7.0, the client trusts certificates from a raw resource as well as the
 * system ones.
 */
package ru.jalnezo.simedpatientcommon.core.api

import android.content.Context
import android.os.Build
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.tls.decodeCertificatePem
import okhttp3.tls.HandshakeCertificates
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager

object ApiClient {
    /**
     * Null until the first getService call, then returned for every later call whatever context is
     * passed.
     */
    private var client: ApiService? = null

    fun getService(context: Context): ApiService {
        if (client == null) {
            client = Retrofit.Builder()
                .baseUrl(DataPathDefault.getServerUrl(context))
                .addConverterFactory(GsonConverterFactory.create())
                .client(createClient(context))
                .build()
                .create(ApiService::class.java)
        }
        return client!!
    }

    private fun createClient(context: Context): OkHttpClient {
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                OkHttpClient.Builder()
            else context.resources.openRawResource(R.raw.simplex48ruchain).bufferedReader(Charsets.UTF_8).use {
                // На Android ниже 7 доверяем сертификатам из ресурса в дополнение к системным
                val caCertPem = it.readText()
                // Splits the PEM text on end markers, drops blank pieces such as trailing
                // whitespace, and re-appends the marker so each piece decodes as one certificate;
                // e.g. a file with two certificates yields two pieces.
                val caCerts = caCertPem
                    .split("-----END CERTIFICATE-----")
                    .filter { pem -> pem.isNotBlank() }
                    .map { pem ->
                        (pem.trim() + "\r\n-----END CERTIFICATE-----").decodeCertificatePem()
                    }

                val certificatesBuilder = HandshakeCertificates.Builder()
                caCerts.forEach { cert ->
                    certificatesBuilder.addTrustedCertificate(cert)
                }
                // Platform certificates are kept, so servers with system-trusted chains still
                // validate alongside the bundled ones.
                val certificates = certificatesBuilder.addPlatformTrustedCertificates().build()

                OkHttpClient
                    .Builder()
                    .sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager)
            }

        // The interceptor and authenticator share this manager's account state, so a token
        // refreshed by one is the token the other sends.
        val applicationData = ApplicationDataManager.getInstance(context)
        return builder
            .addInterceptor(AuthInterceptor(applicationData.authManager))
            .authenticator(applicationData.tokenAuthenticator)
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
