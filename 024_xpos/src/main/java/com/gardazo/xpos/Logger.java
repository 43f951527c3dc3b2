/*
 * Routes SDK diagnostics to Android's log under one tag, each method picking a level and checking
 * a static switch first. Only logErrorIfEnabled follows errorLogEnabled; every other method,
 * logErrorMessage included, follows logEnabled, and null or empty messages are skipped.
 */
package com.gardazo.xpos;

import android.text.TextUtils;

public class Logger {

    private static String TAG = "POS_SDK";
    /**
     * Starts false, so everything but logErrorIfEnabled stays silent until it is set; as a
     * Boolean, setting it to null makes the next check throw on unboxing.
     */
    protected static Boolean logEnabled = false;
    protected static Boolean errorLogEnabled = true;

    protected static void logErrorIfEnabled(String msg) {
        if (errorLogEnabled && !TextUtils.isEmpty(msg)) {
            android.util.Log.e(TAG, msg);
        }
    }

    protected static void logInfo(String msg) {
        if (logEnabled && !TextUtils.isEmpty(msg)) {
            android.util.Log.i(TAG, msg);
        }
    }

    protected static void logWarn(String msg) {
        if (logEnabled && !TextUtils.isEmpty(msg)) {
            android.util.Log.w(TAG, msg);
        }
    }

    public static void logException(Exception e) {
        if (logEnabled && e != null) {
            android.util.Log.e(TAG, e.toString());
        }
    }

    public static void logDebug(String msg) {
        if (logEnabled && !TextUtils.isEmpty(msg)) {
            android.util.Log.d(TAG, msg);
        }
    }

    protected static void logInt(int i) {
        if (logEnabled) {
            android.util.Log.d(TAG, Integer.toString(i));
        }
    }

    public static void logErrorMessage(String message) {
        if (logEnabled && !TextUtils.isEmpty(message)) {
            android.util.Log.e(TAG, message);
        }
    }


}
