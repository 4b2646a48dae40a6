/*
 * Shows a payment page in a WebView with JavaScript enabled, using the URL passed as an Intent
 * extra. The PaymentWebViewClient is given trust managers from TrustManagersFactory and calls back
 * close() through IWebViewClosingHandler. close() broadcasts ORDER_PAYMENT_COMPLETE inside this
 * app's package, carrying the launch extras minus the URL. It then starts a 3-second Timer. When
 * that fires, the activity finishes on the UI thread and shows a toast.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.TrustManagersFactory;

public class OrderPaymentActivity extends AppCompatActivity implements PaymentWebViewClient.IWebViewClosingHandler {
    private Timer mTimer;
    /**
     * The launch extras, kept so close() can pass them on in the completion broadcast.
     */
    private Bundle params;
    public static final String ORDER_PAYMENT_COMPLETE = "ru.jalnezo.order_payment_complete";
    public static final String ORDER_PAYMENT_URL = "payment_url";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_payment);
        Intent intent = getIntent();
        params = intent.getExtras();
        // Without the URL extra no client is set and nothing loads, so close() is never called
        // from the page.
        if (intent.hasExtra(ORDER_PAYMENT_URL)) {
            var trustManagers = new TrustManagersFactory();
            var webViewClient = new PaymentWebViewClient(trustManagers.initTrustStore(getApplicationContext()));
            // Links the client to this activity; the client's closing signal comes back as
            // close().
            webViewClient.setClosingListener(this);
            String url = intent.getStringExtra(ORDER_PAYMENT_URL);
            var browser = (WebView)findViewById(R.id.wv_browser);
            browser.getSettings().setAllowContentAccess(true);
            browser.getSettings().setJavaScriptEnabled(true);
            browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            browser.setWebViewClient(webViewClient);
            browser.loadUrl(url);
        }
    }

    /**
     * A new Timer is made on each call; the task runs once, 3000 ms later, on the Timer's
     * background thread.
     */
    private void startClosingTimer() {
        mTimer = new Timer();
        TimerTask mMyTimerTask = new ClosingTimerTask();
        mTimer.schedule(mMyTimerTask, 3000L);
    }

    @Override
    public void close() {
        var intent = new Intent();

        // Removes the URL so the broadcast carries only the other launch extras.
        params.remove(ORDER_PAYMENT_URL);
        intent.putExtras(params);

        intent.setAction(ORDER_PAYMENT_COMPLETE);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);

        // The broadcast goes out first; the activity is finished only later, when the timer fires.
        startClosingTimer();
    }

    class ClosingTimerTask extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs off the main thread, so finish() and the Toast are posted to the UI
            // thread.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    finish();

                    Toast.makeText(getApplicationContext(), "Оплата завершена", Toast.LENGTH_LONG).show();
                }
            }) ;
        }
    }
}
