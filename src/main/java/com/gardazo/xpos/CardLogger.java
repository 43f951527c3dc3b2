/*
 * Static wrappers over android.util.Log. Every method except logInfoAlways and logErrorAlways logs
 * only when debugEnabled is true, which is false as initialised, while those two depend on
 * logEnabled, true as initialised. Methods without a tag argument use the fixed tag CardServer;
 * the others use the caller's tag.
 */
package com.gardazo.xpos;

import android.util.Log;

/**
 * CardLogger is the class for mPos debug log
 * 
 */
public class CardLogger {

	private static String tag = "CardServer";
	/**
	 * Neither private flag is changed anywhere in this class, so only the two Always methods
	 * produce output.
	 */
	private static Boolean debugEnabled = false;
	private static Boolean logEnabled= true;

	public static void logInfo(String logData) {
		if (debugEnabled == true) {
			Log.i(tag, logData);
		}
	}

	public static void logError(String logData) {
		if (debugEnabled == true) {
			Log.e(tag, logData);
		}

	}

	public static void logErrorMsg(String description) {
		if (debugEnabled == true) {
			Log.e(tag, description);
		}
	}

	public static void logDebug(String logData) {
		if (debugEnabled == true) {
			Log.d(tag, logData);
		}
	}

	public static void logDebugNumber(int logData) {
		if (debugEnabled == true) {
			Log.d(tag, Integer.toString(logData));
		}
	}
	
	public static void logInfoTag(String subTag, String logData) {
		if (debugEnabled == true) {
			Log.i(subTag, logData);
		}
	} 

	public static void logErrorTag(String subTag, String logData) {
		if (debugEnabled == true) {
			Log.e(subTag, logData);
		}
	}

	/**
	 * The description argument is used as the log tag.
	 */
	public static void logErrorPair(String description, String logData) {
		if (debugEnabled == true) {
			Log.e(description, logData);
		}
	}
	
	public static void logDebugTag(String subTag, String logData) {
		if (debugEnabled == true) {
			Log.d(subTag, logData);
		}
	}
	
	public static void logDebugNumberTag(String subTag, int logData) {
		if (debugEnabled == true) {
			Log.d(subTag, Integer.toString(logData));
		}
	}	
	
	public static void logInfoAlways(String subTag, String logData) {
		if (logEnabled== true) {
			Log.i(subTag, logData);
		}
	}

	public static void logErrorAlways(String subTag, String logData) {
		if (logEnabled == true) {
			Log.e(subTag, logData);
		}
	}
}
