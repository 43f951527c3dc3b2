/*
 * Static wrappers over android.util.Log using tag "CardServer" or a caller-given tag. Each method
 * except logInfoAlways and logErrorAlways writes only when debugEnabled is true; it starts false
 * and this class never changes it. The two Always methods write when alwaysLog is true, as it
 * starts. logError and logFailure both log at error level.
 */
package com.gardazo.xpos;

import android.util.Log;

public class CardLogger {
	private static String TAG = "CardServer";
	/**
	 * Private with no setter, so only this class could change it.
	 */
	private static Boolean debugEnabled = false;
	private static Boolean alwaysLog = true;
	
	public static void logInfo(String msg){
		if(debugEnabled){
			Log.i(TAG,  msg);
		}
	}
		
	public static void logError(String msg){
		if(debugEnabled){
			Log.e(TAG,  msg);
		}
	}
	
	public static void logFailure(String msg){
		if(debugEnabled){
			Log.e(TAG,  msg);
		}
	}
	
	public static void logDebug(String msg){
		if(debugEnabled){
			Log.d(TAG,  msg);
		}
	}
	
	public static void logDebugInt(int num){
		if(debugEnabled){
			Log.d(TAG,  Integer.toString(num));
		}
	}

	public static void logInfoTagged(String tag, String msg){
		if(debugEnabled){
			Log.i(tag,  msg);
		}
	}
		
	public static void logErrorTagged(String tag, String msg){
		if(debugEnabled){
			Log.e(tag,  msg);
		}
	}
	
	public static void logFailureTagged(String tag, String msg){
		if(debugEnabled){
			Log.e(tag,  msg);
		}
	}
	
	public static void logDebugTagged(String tag, String msg){
		if(debugEnabled){
			Log.d(tag,  msg);
		}
	}
	
	public static void logDebugIntTagged(String tag, int num){
		if(debugEnabled){
			Log.d(tag,  Integer.toString(num));
		}
	}

	public static void logInfoAlways(String tag, String msg){
		if(alwaysLog){
			Log.i(tag,  msg);
		}
	}
	
	public static void logErrorAlways(String tag, String msg){
		if(alwaysLog){
			Log.e(tag,  msg);
		}
	}
}
