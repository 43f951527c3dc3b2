/*
 * Static wrappers that pass a tag, a message and an optional throwable straight to
 * android.util.Log at debug or error level.
 */
package com.pos.sdk;

import android.util.Log;

/**
 * Log output of the POS SDK classes.
 */
public class PosLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
