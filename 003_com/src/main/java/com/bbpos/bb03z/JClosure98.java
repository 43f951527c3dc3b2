/*
 * Requests a CAPK by location. The location hex string is checked, wrapped in a TLV with tag
 * DF824A, placed after the session id and sent as command 100. Delegate mode passes the raw text
 * to getCapkByLocation before any check, and a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class JClosure98 implements Runnable {
	private DeviceController controller;
	private final String text;

	JClosure98(DeviceController controller, String text) {
		this.controller = controller;
		this.text = text;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}

		if (DeviceController.delegateMode) {
			DeviceController.delegate.getCapkByLocation(this.text);
			return;
		}

		// Two checks run in order: the bare value is checked first and reported straight to the
		// listener, then a table holding it is checked and reported through the controller with a
		// message.
		if (!InputValidator.isValidValue(text)) {
			DeviceController.listener.onError(ControllerTypes.Error.INPUT_INVALID, "");
			return;
		}

		Hashtable locationHash = new Hashtable();
		locationHash.put("location", this.text);

		boolean isBadInput = !InputValidator.isValidInput(locationHash);
		if (isBadInput) {
			this.controller.reportError(ControllerTypes.Error.INPUT_INVALID, "Invalid CAPK location");
			return;
		}

		// pad to a whole number of hex bytes
		String locationData = text;
		// An odd-length location gets one leading zero, so "123" becomes "0123", a value of 2
		// bytes.
		if (locationData.length()%2 != 0) {
			locationData = "0" + locationData;
		}

		String locationLenStr = TlvUtil.encodeLength(locationData.length()/2);
		String value = "DF824A" + locationLenStr + locationData;

		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		temp.write(SessionState.sessionId);
		// Half the hex length counts every byte of tag, length and location, which the padding
		// above keeps even.
		temp.write(HexUtil.hexToBytes(value),0,value.length()/2);

		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command(
				(byte) 100,
				temp.toByteArray()
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
