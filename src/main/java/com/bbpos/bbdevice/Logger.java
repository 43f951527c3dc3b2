/*
 * Gates debug output on one static flag that starts false, is reset by init and is set by
 * setEnabled; debug writes at debug level and log at info level, both under one tag.
 */
package com.bbpos.bbdevice;

import android.util.Log;

/**
 * Debug log of the reader controller: messages go to the Android log while logging is enabled
 * (setDebugLogEnabled).
 */
class Logger {

	private static final String TAG = "BBDeviceController";
	private static boolean enabled = false;

	/**
	 * Part of the card-data key, which ResponseHandler assembles from several such parts. Its
	 * value is not part of this code.
	 */
	protected static final byte[] keyFragment = new byte[4];

	protected static void init() {
		enabled = false;
	}

	/**
	 * The controller argument is ignored; only the static flag changes, so the setting holds for
	 * every caller at once.
	 */
	protected static void setEnabled(boolean isEnabled, BBDeviceController controller) {
		enabled = isEnabled;
	}

	protected static boolean isEnabled() {
		return enabled;
	}

	protected static void debug(String message) {
		if (enabled) {
			Log.d(TAG, message);
		}
	}

	protected static void log(String message) {
		if (enabled) {
			Log.i(TAG, message);
		}
	}
}
