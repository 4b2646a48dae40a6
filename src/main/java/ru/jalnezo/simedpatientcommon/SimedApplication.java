/*
 * Process-wide startup. It configures the map library, turns on the PIN lock with
 * CustomPinActivity as the unlock screen, and creates the app's data manager and actions service
 * from the application context before any activity runs.
 */
package ru.jalnezo.simedpatientcommon;

import android.app.Application;

import com.yandex.mapkit.MapKitFactory;

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

import senatorov.roman.simedpatient_security.managers.LockManager;

public class SimedApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The API key is set before initialize, the order the map library requires.
        MapKitFactory.setApiKey(getString(R.string.yandex_map_key));
        MapKitFactory.initialize(this);

        LockManager lockManager = LockManager.getInstance();
        lockManager.enableAppLock(this, CustomPinActivity.class);
        lockManager.getAppLock().setLogoId(R.drawable.logo);
        lockManager.getAppLock().setTimeout(180000); // 3 mins

        ApplicationDataManager.Companion.getInstance(getApplicationContext());
        ActionsService.Companion.init(getApplicationContext());
    }

    public Class getMainActivityClass() {
        return MainIntentAndListener.class;
    }
}
