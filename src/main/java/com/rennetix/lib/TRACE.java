/*
 * Writes info and debug lines to Android's log, all under one tag for filtering.
 */
package com.rennetix.lib;

import android.util.Log;

/**
 * Debug trace of the payment flow.
 */
class TRACE {
    private static final String TAG = "Rennetix";

    static void i(String msg) {
        Log.i(TAG, msg);
    }

    static void d(String msg) {
        Log.d(TAG, msg);
    }
}
