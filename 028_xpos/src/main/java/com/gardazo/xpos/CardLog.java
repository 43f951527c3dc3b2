/*
 * Static wrappers around android.util.Log. Most methods write only when debugLog is true. The
 * logRelease* methods are governed by releaseLog instead. Calls without a tag log under
 * CardServer.
 */
package com.gardazo.xpos;

import android.util.Log;

public class CardLog {
    private static String TAG = "CardServer";
    /**
     * Starts false and nothing here changes it, so every method except the two logRelease ones
     * writes nothing.
     */
    private static Boolean debugLog = false;
    /**
     * Starts true, so logReleaseInfo and logReleaseError write to Log.
     */
    private static Boolean releaseLog = true;

    public static void logInfo(String msg) {
        if (debugLog) {
            Log.i(TAG, msg);
        }
    }

    public static void logError(String msg) {
        if (debugLog) {
            Log.e(TAG, msg);
        }
    }

    public static void logErrorLine(String msg) {
        if (debugLog) {
            Log.e(TAG, msg);
        }
    }

    public static void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }

    public static void logDebugInt(int msg) {
        if (debugLog) {
            Log.d(TAG, Integer.toString(msg));
        }
    }

    public static void logInfoTagged(String tag, String msg) {
        if (debugLog) {
            Log.i(tag, msg);
        }
    }

    public static void logErrorTagged(String tag, String msg) {
        if (debugLog) {
            Log.e(tag, msg);
        }
    }

    /**
     * Behaves the same as logErrorTagged.
     */
    public static void logErrorTaggedAlt(String tag, String msg) {
        if (debugLog) {
            Log.e(tag, msg);
        }
    }

    public static void logDebugTagged(String tag, String msg) {
        if (debugLog) {
            Log.d(tag, msg);
        }
    }

    public static void logDebugTaggedInt(String tag, int msg) {
        if (debugLog) {
            Log.d(tag, Integer.toString(msg));
        }
    }

    public static void logReleaseInfo(String tag, String msg) {
        if (releaseLog) {
            Log.i(tag, msg);
        }
    }

    public static void logReleaseError(String tag, String msg) {
        if (releaseLog) {
            Log.e(tag, msg);
        }
    }
}
