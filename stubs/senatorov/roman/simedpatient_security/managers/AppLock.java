/*
 * Working replacement (written for this project from the app's calls) for the PIN-lock library's
 * settings: the lock activity, logo, timeout, the time the app was last active and the PIN itself.
 * The PIN is kept only as a salted SHA-256 hash in SharedPreferences. The last-active time lives in
 * memory (SystemClock.elapsedRealtime), so a freshly started process with a PIN set asks for it.
 */
package senatorov.roman.simedpatient_security.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class AppLock {
    private static final String PREFS = "simedpatient_security";
    private static final String KEY_SALT = "pin_salt";
    private static final String KEY_HASH = "pin_hash";

    private final SharedPreferences prefs;
    private Class<? extends AppLockActivity> activityClass;
    private boolean enabled;
    private int logoId = -1;
    private long timeout = 10_000;
    private long lastActive = -1;

    AppLock(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    void enable(Class<? extends AppLockActivity> activityClass) {
        this.activityClass = activityClass;
        enabled = true;
    }

    public Class<? extends AppLockActivity> getActivityClass() {
        return activityClass;
    }

    /** Drawable shown above the PIN entry; -1 shows none. */
    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    int getLogoId() {
        return logoId;
    }

    /** Milliseconds the app may stay away before the PIN is asked again. */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** Marks the app as active now: the timeout counts from here. */
    public void setLastActiveMillis() {
        lastActive = SystemClock.elapsedRealtime();
    }

    /** Forgets the PIN and turns the lock off until enableAppLock is called again. */
    public void disableAndRemoveConfiguration() {
        prefs.edit().remove(KEY_SALT).remove(KEY_HASH).apply();
        enabled = false;
        lastActive = -1;
    }

    boolean isPasscodeSet() {
        return prefs.contains(KEY_HASH);
    }

    void setPasscode(String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        prefs.edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_HASH, Base64.encodeToString(hash(salt, pin), Base64.NO_WRAP))
            .apply();
    }

    boolean checkPasscode(String pin) {
        String salt = prefs.getString(KEY_SALT, null), stored = prefs.getString(KEY_HASH, null);
        if (salt == null || stored == null) return false;
        return MessageDigest.isEqual(Base64.decode(stored, Base64.NO_WRAP), hash(Base64.decode(salt, Base64.NO_WRAP), pin));
    }

    /** True when a PIN is set and the app has been away longer than the timeout (or not active yet). */
    public boolean shouldLock() {
        if (!enabled || activityClass == null || !isPasscodeSet()) return false;
        return lastActive < 0 || SystemClock.elapsedRealtime() - lastActive > timeout;
    }

    private static byte[] hash(byte[] salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(pin.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
