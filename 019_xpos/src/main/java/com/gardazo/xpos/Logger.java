/*
 * Routes SDK log messages to android.util.Log under the single tag POS_SDK, and only while
 * debugEnabled is true; with its default of false, every method returns without logging.
 */
package com.gardazo.xpos;

import android.util.Log;

/**
 * Static class to handle the logging of the SDK.
 */
public class Logger {
    private static String TAG = "POS_SDK";

    /**
     * A boxed Boolean, so each if unboxes it; setting it to null would make every logging call
     * throw NullPointerException.
     */
    protected static Boolean debugEnabled = false;

    protected static void logInfo(String msg) {
        if (debugEnabled) Log.i(TAG, msg);
    }

    protected static void logError(String msg) {
        if (debugEnabled) Log.e(TAG, msg);
    }

    /**
     * Logs only ex.toString(), which is the exception class and message, not its stack trace.
     */
    public static void logException(Exception ex) {
        if (debugEnabled) Log.e(TAG, ex.toString());
    }

    public static void logDebug(String d) {
        if (debugEnabled) Log.d(TAG, d);
    }

    protected static void logInt(int d) {
        if (debugEnabled) Log.d(TAG, Integer.toString(d));
    }

    public static void logErrorMessage(String errorMsg) {
        if (debugEnabled) Log.e(TAG, errorMsg);
    }
}
