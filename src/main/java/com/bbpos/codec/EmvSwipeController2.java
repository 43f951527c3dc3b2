/*
 * Exposes the controller under a second set of public method names. Each public method forwards to
 * one inherited method and adds nothing, so behaviour and callback order are those of the
 * superclass. getInstance makes sure the shared instance is of this type, and release and
 * releaseController make the same call.
 */
package com.bbpos.codec;

import android.content.Context;

import java.util.Hashtable;

/**
 * The codec API as BBDeviceController calls it for an audio-jack reader: the same controller as
 * EmvDefinitions, under the BBDevice names (getCAPKList, startSwipe, startAudioAutoConfig, ...),
 * with a listener that also takes the injected-key, key-exchange and integrity-check results.
 */
public class EmvSwipeController2 extends EmvDefinitions {

	/**
	 * The listener type getInstance requires. On top of EmvCallback it adds callbacks for EMV
	 * data, the transaction result and the status.
	 */
	public interface SwipeListener extends EmvCallback {
		void onEmvDataReceived(boolean isSuccess, Hashtable<String, String> data);

		void onEmvTransactionResult(boolean isSuccess, Hashtable<String, String> data);

		void onEmvStatus(boolean isSuccess);
	}

	protected EmvSwipeController2(Context context, SwipeListener listener) {
		super(context, listener);
	}

	/**
	 * Same rules as EmvDefinitions.getInstance: one shared instance, the listener swapped on
	 * later calls.
	 */
	public static EmvSwipeController2 getInstance(Context context, SwipeListener listener) {
		if (listener == null)
			throw new IllegalArgumentException("EmvSwipeControllerListener cannot be null");
		// A shared instance of any other type, or none, is replaced by a new object of this type.
		// The context is checked only in that case.
		if (!(instance instanceof EmvSwipeController2)) {
			if (context == null)
				throw new IllegalArgumentException("Context cannot be null");
			instance = new EmvSwipeController2(context, listener);
		} else {
			// On reuse the context argument is ignored. The listener goes into the shared callback
			// field, so the previous listener stops getting results.
			EmvSwipeController.callback = listener;
		}
		return (EmvSwipeController2) instance;
	}

	public void getCAPKList() {
		getCapkList();
	}

	public void getCAPKDetail(String location) {
		getCapkDetail(location);
	}

	public void findCAPKLocation(Hashtable<String, String> data) {
		findCapkLocation(data);
	}

	public void updateCAPK(Capk capk) {
		updateCapk(capk);
	}

	public void startSwipe() {
		checkCard();
	}

	public void checkCard(Hashtable<String, Object> data) {
		checkCardWithData(data);
	}

	public void sendApdu(String apdu) {
		sendApduWithPkcs7Padding(apdu);
	}

	public void startAudioAutoConfig() {
		startAutoConfig();
	}

	public void cancelAudioAutoConfig() {
		cancelAutoConfig();
	}

	public void setAudioAutoConfig(String settings) {
		setAutoConfig(settings);
	}

	public void resetAudioConfig() {
		resetConfig();
	}

	public boolean isDevicePlugged() {
		return isDevicePresent();
	}

	public boolean isDetectDeviceChange() {
		return detectDeviceChange();
	}

	public void sendRawCommand(String command) {
		sendCustomCommand(command);
	}

	public void resetDevice() {
		requestDeviceReset();
	}

	public void release() {
		deleteEmvSwipeController();
	}

	public void releaseController() {
		deleteEmvSwipeController();
	}
}
