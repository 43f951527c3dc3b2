package com.bbpos.codec;

import android.util.Log;

/**
 * Debug log of the audio reader controller: one line per call into the controller, kept in
 * memory from initLog on and echoed to the Android log.
 */
class DebugLog {

	private static final String TAG = "EmvSwipeController";
	private static final StringBuilder lines = new StringBuilder();

	protected static synchronized void initLog() {
		lines.setLength(0);
	}

	protected static synchronized void writeToLogFile(String message) {
		lines.append(message).append('\n');
		Log.d(TAG, message);
	}

	protected static void logLine(String message) {
		writeToLogFile(message);
	}

}
