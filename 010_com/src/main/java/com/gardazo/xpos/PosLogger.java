/*
 * Routes SDK messages to android.util.Log under the single tag POS_SDK, using two static switches
 * that start off, so nothing is logged until a class in this package or a subclass turns them on.
 * logError obeys only errorLogEnabled, and every other method obeys only logEnabled. The text
 * methods skip null or empty messages through TextUtils.isEmpty, and logException skips a null
 * exception.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

public class PosLogger {
    private static String logTag = "POS_SDK";
    /**
     * These are boxed Booleans, so neither switch may be set to null: each check unboxes it and
     * would throw NullPointerException.
     */
    protected static Boolean logEnabled = false;
    protected static Boolean errorLogEnabled = false;

    protected static void logError(String message) {
        if (errorLogEnabled && !TextUtils.isEmpty(message)) {
            Log.e(logTag, message);
        }
    }

    public static void logInfo(String message) {
        if (logEnabled && !TextUtils.isEmpty(message)) {
            Log.i(logTag, message);
        }
    }

    public static void logWarning(String message) {
        if (logEnabled && !TextUtils.isEmpty(message)) {
            Log.w(logTag, message);
        }
    }

    public static void logException(Exception exception) {
        if (logEnabled && exception != null) {
            Log.e(logTag, exception.toString());
        }
    }

    public static void logDebug(String message) {
        if (logEnabled && !TextUtils.isEmpty(message)) {
            Log.d(logTag, message);
        }
    }

    protected static void logNumber(int value) {
        if (logEnabled) {
            Log.d(logTag, Integer.toString(value));
        }
    }
    public static void logErrorMessage(String message) {
        if (logEnabled && !TextUtils.isEmpty(message)) {
            Log.e(logTag, message);
        }
    }
}
