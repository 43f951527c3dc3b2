/*
 * Wraps android.util.Log with the fixed tag POS_SDK. Each method writes only while DEBUG is true.
 */
package com.gardazo.xpos;

import android.util.Log;

public class Logger {
    private static String TAG = "POS_SDK";
    /**
     * This is a boxed Boolean read by every method. Setting it to false silences all output, and
     * setting it to null would make each call throw when it is unboxed.
     */
    protected static Boolean DEBUG = true;

    protected static void logInfo(String s) {

        if (DEBUG) {
            Log.i(TAG, s);
        }
    }

    protected static void logErrorTagged(String s) {
        if (DEBUG) {
            Log.e(TAG, s);
        }
    }

    /**
     * Logs only e.toString(), without the stack trace.
     */
    public static void logException(Exception e) {
        if (DEBUG) {
            Log.e(TAG, e.toString());
        }
    }

    public static void logDebug(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    protected static void logInt(int i) {
        if (DEBUG) {
            Log.d(TAG, Integer.toString(i));
        }
    }

    public static void logError(String s) {
        if (DEBUG) {
            Log.e(TAG, s);
        }
    }
}
