/*
 * Stand-in for the separate firmware-update (OTA) library that the reader code probes for by
 * name. The update service itself is not part of this project: this class only keeps what the
 * reader code hands it (the last device-info table and the last link result), so that the calls
 * link and run.
 */
package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

public class BBDeviceOTAController {

	private static BBDeviceOTAController instance;

	private Hashtable<?, ?> deviceInfo;
	private boolean lastResultFailed;
	private String lastMessage;

	public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
		if (instance == null) {
			instance = new BBDeviceOTAController();
		}
		return instance;
	}

	/**
	 * A link event during an update: failed tells whether it ends the update, message says why.
	 */
	public synchronized void internalFunction1(boolean failed, String message) {
		lastResultFailed = failed;
		lastMessage = message;
	}

	/**
	 * The device information the reader reported.
	 */
	public synchronized void internalFunction2(Hashtable<?, ?> deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public synchronized Hashtable<?, ?> getDeviceInfo() {
		return deviceInfo;
	}

	public synchronized boolean isLastResultFailed() {
		return lastResultFailed;
	}

	public synchronized String getLastMessage() {
		return lastMessage;
	}
}
