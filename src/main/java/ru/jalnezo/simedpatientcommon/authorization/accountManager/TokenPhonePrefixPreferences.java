/*
 * Stores this module's phone prefix in private SharedPreferences. The constructor reads the prefix
 * from a string resource and stops when that resource yields "common.ru". setPhonePrefix saves the
 * prefix and returns it. Until it has been called, getPhonePrefix returns an empty string.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager;

import android.content.Context;
import android.content.SharedPreferences;

import ru.jalnezo.simedpatientcommon.R;

public class TokenPhonePrefixPreferences {
    private final static String PREFS_NAME = "token_phone_prefix", PREFIX = "phone_prefix";
    private final SharedPreferences preferences;
    private String setPrefix;

    public TokenPhonePrefixPreferences(Context context){
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        setPrefix = context.getString(R.string.phone_prefix_for_token);
        // Throws RuntimeException when the resource is "common.ru", so no instance exists with
        // that value as its prefix.
        if (setPrefix.equals("common.ru"))
            throw new RuntimeException("для данного модуля отсутсвует поле R.string.phone_prefix_for_token");
    }

    public String setPhonePrefix(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFIX, setPrefix);
        editor.apply();
        return setPrefix;
    }

    public String getPhonePrefix(){
        return preferences.getString(PREFIX, "");
    }
}
