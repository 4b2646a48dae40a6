/*
 * Working replacement (written for this project from the app's calls) for the PIN-lock library's
 * base activity: when it comes back to the front after the app was away longer than the lock's
 * timeout, and a PIN is set, it opens the lock activity given to LockManager.enableAppLock.
 */
package senatorov.roman.simedpatient_security;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import senatorov.roman.simedpatient_security.managers.AppLock;
import senatorov.roman.simedpatient_security.managers.LockManager;

public class PinCompatActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        AppLock lock = LockManager.getInstance().getAppLock();
        if (lock != null && lock.shouldLock()) {
            startActivity(new Intent(this, lock.getActivityClass()));
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen: the time away counts from here.
        AppLock lock = LockManager.getInstance().getAppLock();
        if (lock != null) lock.setLastActiveMillis();
        super.onPause();
    }
}
