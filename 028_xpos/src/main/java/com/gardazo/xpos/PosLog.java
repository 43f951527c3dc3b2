/*
 * Static logging wrappers around Android Log, all sharing one tag. Each writes only while
 * debugEnabled is true, and it starts false. logError and logFailure both log at error level.
 */
package com.gardazo.xpos;

import android.util.Log;

public class PosLog {
    private static String TAG = "POS_SDK";
    protected static Boolean debugEnabled = false;

    protected static void logInfo(String message) {
        if (debugEnabled)
            Log.i(TAG, message);
    }

    protected static void logError(String message) {
        if (debugEnabled)
            Log.e(TAG, message);
    }

    public static void logException(Exception exception) {
        if (debugEnabled)
            Log.e(TAG, exception.toString());
    }

    public static void logDebug(String message) {
        if (debugEnabled)
            Log.d(TAG, message);
    }

    protected static void logDebugInt(int value) {
        if (debugEnabled)
            Log.d(TAG, Integer.toString(value));
    }

    public static void logFailure(String message) {
        if (debugEnabled)
            Log.e(TAG, message);
    }

}
