/*
 * Static wrapper over android.util.Log that writes under one shared tag. logEnabled gates every
 * public method and logInt, while errorEnabled alone gates logDebugError; null or empty strings
 * are skipped.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

public class PosLog {
    private static String logTag = "POS_SDK";

    /**
     * Boxed Boolean is unboxed in each check, so setting it to null makes later calls throw
     * NullPointerException.
     */
    protected static Boolean logEnabled = true;

    /**
     * Starts false, so logDebugError prints nothing until enabled, whatever logEnabled is.
     */
    protected static Boolean errorEnabled = false;

    protected static void logDebugError(String errorInfo){
        if(errorEnabled && !TextUtils.isEmpty(errorInfo)) {
            Log.e(logTag,errorInfo);
        }
    }

    public static void logInfo(String info){
        if(logEnabled && !TextUtils.isEmpty(info)) {
            Log.i(logTag,info);
        }
    }

    public static void logWarn(String waring){
        if(logEnabled && !TextUtils.isEmpty(waring)) {
            Log.w(logTag,waring);
        }
    }

    /**
     * Only e.toString() is written, so the stack trace is not logged.
     */
    public static void logException(Exception e){
        if(logEnabled && e != null){
            Log.e(logTag,e.toString());
        }
    }

    public static void logDebug(String debug){
        if(logEnabled && !TextUtils.isEmpty(debug)){
            Log.d(logTag,debug);
        }
    }

    protected static void logInt(int value){
        if(logEnabled){
            Log.d(logTag, Integer.toString(value));
        }
    }

    public static void logError(String value) {
        if(logEnabled && !TextUtils.isEmpty(value)){
            Log.e(logTag, value);
        }
    }
}
