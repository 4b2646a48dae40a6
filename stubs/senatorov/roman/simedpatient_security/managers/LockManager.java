/*
 * Working replacement (written for this project from the app's calls) for the PIN-lock library's
 * LockManager: the one place the app enables the lock and reaches its settings (getAppLock()).
 * The library is not served by any reachable registry.
 */
package senatorov.roman.simedpatient_security.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity> {
    private static LockManager<?> instance;

    private AppLock appLock;

    // Raw on purpose: Java callers assign it to LockManager<CustomPinActivity>, Kotlin callers use it bare.
    @SuppressWarnings("rawtypes")
    public static synchronized LockManager getInstance() {
        if (instance == null) instance = new LockManager<>();
        return instance;
    }

    /** Turns the lock on with the activity that asks for the PIN; the settings already made stay. */
    public void enableAppLock(Context context, Class<T> activityClass) {
        if (appLock == null) appLock = new AppLock(context);
        appLock.enable(activityClass);
    }

    /** The lock's settings, or null before the first enableAppLock. */
    public AppLock getAppLock() {
        return appLock;
    }
}
