/*
 * Static helpers that write to Android's log under one shared tag. Each checks a package-visible
 * flag first, and both flags start false, so nothing is written until a flag is set.
 */
package com.gardazo.xpos;

import android.text.TextUtils;
import android.util.Log;

public class PosLog {
    private static String TAG = "POS_SDK";
    protected static Boolean debugEnabled = false;
    /**
     * Gates only logError; logFailure also logs at error level but follows debugEnabled instead.
     */
    protected static Boolean errorEnabled = false;
    protected static void logError(String msg){
        if(!errorEnabled)
            return;
        // TextUtils.isEmpty is true for both null and "", so such messages are silently dropped.
        if  (TextUtils.isEmpty(msg))
            return;
        Log.e(TAG,msg);
    }
    public static void logInfo(String msg){
        if(!debugEnabled)
            return;
        if  (TextUtils.isEmpty(msg))
            return;
        Log.i(TAG,msg);
    }
    public static void logWarning(String msg){
        if(!debugEnabled)
            return;
        if (TextUtils.isEmpty(msg))
            return;
        Log.w(TAG, msg);
    }
    public static void logException(Exception er){
        if(!debugEnabled)
            return;
        if (er != null)
            Log.e(TAG,er.toString());
    }
    public static void logDebug(String msg){
        if(!debugEnabled)
            return;
        if (TextUtils.isEmpty(msg))
            return;
        Log.d(TAG,msg);
    }
    protected static void logInteger(int msg){
        if(!debugEnabled)
            return;
        // Unlike the string methods, there is no empty check; 0 logs as "0".
        Log.d(TAG, Integer.toString(msg));
    }
    public static void logFailure(String msg){
        if(!debugEnabled)
            return;
        if (TextUtils.isEmpty(msg))
            return;
        Log.e(TAG,msg);
    }
}
