package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment

import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import okhttp3.internal.tls.OkHostnameVerifier
import java.security.cert.X509Certificate
import java.util.Locale

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Accepts an untrusted certificate only if a trust manager from the given factory accepts it. A
 * success redirect triggers the closing listener.
 */
class PaymentWebViewClient(private val tmf: TrustManagerFactory) : WebViewClient() {
    interface IWebViewClosingHandler {
        fun close()
    }
    private var mClosingListener: IWebViewClosingHandler? = null

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError) {
        Log.d(TAG, "onReceivedSslError")
        // Only an untrusted-issuer error gets this second check, and only for a certificate issued
        // for the page's host (the WebView reports the issuer alone, not a name mismatch beside it).
        // Any other primary error falls through to cancel.
        if (error.primaryError == SslError.SSL_UNTRUSTED && !error.hasError(SslError.SSL_IDMISMATCH)) {
            val certificate = error.certificate

            Log.d("WEB_VIEW_EXAMPLE", "subjectDN: " + certificate.issuedTo.dName)
            try {
                // The X509 certificate is only reachable through the private field
                val f = certificate.javaClass.getDeclaredField("mX509Certificate")
                f.isAccessible = true
                val x509Certificate = f.get(certificate) as X509Certificate
                // The chain holds only the leaf certificate, so a trust manager must accept that
                // certificate on its own.
                val chain = arrayOf(x509Certificate)

                var passVerify = false
                // The first X509 trust manager that accepts the chain ends the search. A rejection
                // from one is logged and the next is tried.
                for (trustManager in tmf.trustManagers) {
                    if (trustManager is X509TrustManager) {
                        try {
                            trustManager.checkServerTrusted(chain, "generic")

                            // if fine, pass the verification
                            passVerify = true
                            break
                        } catch (e: Exception) {
                            Log.e(TAG, "verify trustManager failed", e)
                        }
                    }
                }
                Log.d(TAG, "passVerify: $passVerify")
                val host = Uri.parse(error.url).host
                if (passVerify && host != null && OkHostnameVerifier.verify(host, x509Certificate)) {
                    // Ignore the error.
                    handler.proceed()
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, "verify cert fail", e)
            }
        }
        // Reject a certificate that could not be verified.
        handler.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Every URL is loaded here, and returning true stops the WebView from loading it a second
        // time.
        view.loadUrl(url)

        // Попытка найти в url
        if (url.lowercase(Locale.getDefault()).contains("sberredirect/success")) {

            // Закрыть webView
            mClosingListener?.close()
            // Clearing the listener makes it fire at most once, even if later URLs also match.
            mClosingListener = null
        }

        return true
    }

    fun setClosingListener(handler: IWebViewClosingHandler?) {
        mClosingListener = handler
    }

    companion object {
        private const val TAG = "MyWebViewClient"
    }
}
