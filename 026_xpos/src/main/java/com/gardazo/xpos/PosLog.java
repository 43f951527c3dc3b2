/*
 * Static helpers that write to Android's Log under the fixed tag held in logTag. Six of the
 * helpers go quiet once debugEnabled is cleared, logErrorIfEnabled answers to errorLogEnabled
 * instead, and logChunked ignores both flags and logs under the caller's tag; the string helpers
 * other than logChunked skip null or empty messages.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

public class PosLog {
    private static String logTag = "POS_SDK";

    /**
     * Read on every call, so changing it switches all gated helpers at once for later calls; true
     * by default.
     */
    protected static Boolean debugEnabled = true;
    /**
     * Off by default, so logErrorIfEnabled writes nothing until a class in this package or a
     * subclass sets it.
     */
    protected static Boolean errorLogEnabled = false;

    protected static void logErrorIfEnabled(String message) {
        if (errorLogEnabled) {
            if (!TextUtils.isEmpty(message)) Log.e(logTag, message);
        }
    }

    public static void logInfo(String message) {
        if (!debugEnabled) return;
        if (!TextUtils.isEmpty(message)) Log.i(logTag, message);
    }

    /**
     * Splits a long text into pieces of showCount characters so each Log.i call stays short; e.g.
     * 250 characters with showCount 100 print 100, then recursing on the last 150, 100 and 50. A
     * remainder of exactly showCount is printed directly instead of recursing.
     */
    public static void logChunked(String tag, String log, int showCount) {
        if (log.length() > showCount) {
            String show = log.substring(0, showCount);
            Log.i(tag, show + "");
            if ((log.length() - showCount) > showCount) {
                String partLog = log.substring(showCount, log.length());
                logChunked(tag, partLog, showCount);
            } else {
                String surplusLog = log.substring(showCount, log.length());
                Log.i(tag, surplusLog + "");
            }

        } else {
            Log.i(tag, log + "");
        }
    }

    public static void logWarn(String message) {
        if (!debugEnabled) return;
        if (!TextUtils.isEmpty(message)) Log.w(logTag, message);
    }

    public static void logException(Exception exception) {
        if (!debugEnabled) return;
        if (exception != null) Log.e(logTag, exception.toString());
    }

    public static void logDebug(String message) {
        if (!debugEnabled) return;
        if (!TextUtils.isEmpty(message)) Log.d(logTag, message);
    }

    protected static void logInt(int i) {
        if (!debugEnabled) return;
        Log.d(logTag, Integer.toString(i));
    }

    public static void logError(String message) {
        if (!debugEnabled) return;
        if (!TextUtils.isEmpty(message)) Log.e(logTag, message);
    }
}
