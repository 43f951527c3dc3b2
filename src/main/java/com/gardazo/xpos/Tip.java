/*
 * Wraps android.util.Log under one tag, with a helper per level and one-letter short forms. Each
 * helper logs only when its flag is set and, for strings, only when the text is not empty. Both
 * flags start false, so nothing is written until code in the package or a subclass turns them on.
 * logError follows errorEnabled, while every other gated helper follows logEnabled.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

/**
 * This class contains convenience functions to log to LogCat,
 * according to the nature of the information. Logging can be enabled or
 * disabled with the flags logEnabled and errorEnabled.
 */
public class Tip {
    private static String TAG = "POS_SDK";
    protected static Boolean logEnabled = false;
    protected static Boolean errorEnabled = false;

    protected static void logError(String string) {
        if (errorEnabled && !TextUtils.isEmpty(string))
            Log.e(TAG, string);
    }

    public static void logInfo(String string) {
        if (logEnabled && !TextUtils.isEmpty(string))
            Log.i(TAG, string);
    }

    /**
     * Writes log at info level under the given tag, in pieces of showCount characters, and ignores
     * both flags. Example: 250 characters with showCount 100 logs characters 0–99, recurses on the
     * last 150 and logs 100–199, then logs the final 50 in one line. showCount must be greater
     * than zero; with zero the recursion never shrinks the text.
     */
    public static void logChunked(String TAG , String log , int showCount) {
        if (log.length() > showCount){
            String show = log.substring(0, showCount);
            Log.i(TAG, show + "");
            if ((log.length() - showCount) > showCount){//剩下的文本还是大于限定长度
                String partLog = log.substring(showCount, log.length());
                logChunked(TAG, partLog,showCount);
            }else{
                String surplusLog = log.substring(showCount, log.length());
                Log.i(TAG, surplusLog + "");
            }
        }else {
            Log.i(TAG, log + "");
        }

    }

    public static void logWarning(String string) {
        if (logEnabled && !TextUtils.isEmpty(string))
            Log.w(TAG, string);
    }

    public static void logException(Exception exception) {
        if (logEnabled && exception != null)
            Log.e(TAG, exception.toString());
    }

    public static void logDebug(String string) {
        if (logEnabled && !TextUtils.isEmpty(string))
            Log.d(TAG, string);
    }

    protected static void logNumber(int num) {
        if (logEnabled)
            Log.d(TAG, Integer.toString(num));
    }

    /**
     * Logs an error message.
     */
    public static void logErrorMessage(String string) {
        if (logEnabled && !TextUtils.isEmpty(string))
            Log.e(TAG, string);
    }

    // Short forms used by MPOSService and the transports; all gated by logEnabled.
    public static void d(String string) {
        logDebug(string);
    }

    public static void i(String string) {
        logInfo(string);
    }

    public static void w(String string) {
        logWarning(string);
    }

    public static void e(String string) {
        logErrorMessage(string);
    }

    public static void e(Exception exception) {
        logException(exception);
    }

    /**
     * Logs the raw frames written to and read from the reader.
     */
    public static void logData(String string) {
        logDebug(string);
    }
}
