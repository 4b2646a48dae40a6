package ru.jalnezo.simedpatientcommon;

import android.util.Log;

/**
 * Wrappers over android.util.Log that forward only while DEBUG is true; nothing in this class
 * changes the flag, so every call currently reaches the log.
 */
public class SLogger {
    private static boolean DEBUG = true;
    public static void d(String TAG, String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
    public static void w(String TAG, String msg) {
        if (DEBUG) Log.w(TAG, msg);
    }
    public static void e(String TAG, String msg) {
        if (DEBUG) Log.e(TAG, msg);
    }
    public static void i(String TAG, String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
