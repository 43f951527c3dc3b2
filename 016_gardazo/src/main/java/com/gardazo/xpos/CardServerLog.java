/*
 * Static logging helpers over android.util.Log, using the "CardServer" tag unless a tag is passed
 * in. Each ordinary method logs only when `enabled` is set. `enabled` starts false and nothing in
 * this class changes it, so only the infoAlways and errorAlways variants reach Log, gated by
 * `forceEnabled`.
 */
package com.gardazo.xpos;

import android.util.Log;

public class CardServerLog {

	private static String TAG = "CardServer";
	/**
	 * Private with no setter, so its starting value decides whether every ordinary method here
	 * logs.
	 */
	private static Boolean enabled = false;
	private static Boolean forceEnabled = true;

	public static void info(String message) {
		if (enabled)
			Log.i(TAG, message);
	}

	public static void warn(String message) {
		if (enabled)
			Log.e(TAG, message);
	}

	public static void error(String message) {
		if (enabled)
			Log.e(TAG, message);
	}

	public static void debug(String message) {
		if (enabled)
			Log.d(TAG, message);
	}

	public static void debugInt(int message) {
		if (enabled)
			Log.d(TAG, Integer.toString(message));
	}

	public static void infoTag(String tag, String message) {
		if (enabled)
			Log.i(tag, message);
	}

	public static void errorTag(String tag, String message) {
		if (enabled)
			Log.e(tag, message);
	}

	public static void warnTag(String tag, String message) {
		if (enabled)
			Log.e(tag, message);
	}

	public static void debugTag(String tag, String message) {
		if (enabled)
			Log.d(tag, message);
	}

	public static void debugTagInt(String tag, int message) {
		if (enabled)
			Log.d(tag, Integer.toString(message));
	}

	/**
	 * The Always variants ignore `enabled` and check only `forceEnabled`, which starts true.
	 */
	public static void infoAlways(String tag, String message) {
		if (forceEnabled)
			Log.i(tag, message);
	}

	public static void errorAlways(String tag, String message) {
		if (forceEnabled)
			Log.e(tag, message);
	}

}
