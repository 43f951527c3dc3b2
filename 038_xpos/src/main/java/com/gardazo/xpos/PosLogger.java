/*
 * Static wrappers over Android's Log that write every message under one tag. errorEnabled gates
 * logError alone and debugEnabled gates all other methods; both start false, so nothing is written
 * until package or subclass code sets them.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

public class PosLogger {

    private static String tag = "POS_SDK";
    protected static Boolean debugEnabled = false;
    protected static Boolean errorEnabled = false;


    protected static void logError(String msg) {
        if (!errorEnabled) { return; }
        // TextUtils.isEmpty is true for null as well as an empty string, so both are dropped.
        if (TextUtils.isEmpty(msg)){ return; }
        Log.e(tag,msg);
    }

    public static void logInfo(String msg) {
        if (!debugEnabled) { return; }
        if (TextUtils.isEmpty(msg)){ return; }
        Log.i(tag,msg);
    }

    protected static void logWarning(String msg) {
        if (!debugEnabled) { return; }
        if (TextUtils.isEmpty(msg)){ return; }
        Log.w(tag,msg);
    }

    public static void logException(Exception e) {
        if (!debugEnabled) { return; }
        if (null == e){ return; }
        // Logs only toString, the class and message, without a stack trace.
        Log.e(tag,e.toString());
    }

    public static void logDebug(String msg ) {
        if (!debugEnabled) { return; }
        if (TextUtils.isEmpty(msg)){ return; }
        Log.d(tag,msg);
    }

    protected static void logDebugNumber(int num) {
        if (!debugEnabled) { return; }
        Log.d(tag,Integer.toString(num));
    }

    /**
     * Writes at error level yet follows debugEnabled, not errorEnabled.
     */
    public static void logDebugError(String msg) {
        if (!debugEnabled) { return; }
        if (TextUtils.isEmpty(msg)){ return; }
        Log.e(tag,msg);
    }
}
