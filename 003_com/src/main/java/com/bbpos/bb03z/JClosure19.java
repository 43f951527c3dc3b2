/*
 * Sends hex text to the device as command 70, decoded to bytes and placed after the session id, or
 * passes the text unchanged to the delegate's sendDataHex. The response buffer is cleared only
 * after the payload is built, just before the send; a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure19 implements Runnable {
	private DeviceController controller;
	private final String text;

	JClosure19(DeviceController controller, String text) {
		this.controller = controller;
		this.text = text;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.sendDataHex(this.text);
			return;
		}

		byte[] tdsBytes = HexUtil.hexToBytes(this.text);
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		// The session id byte goes first, then every decoded byte in order.
		dataStream.write(SessionState.sessionId);
		dataStream.write(tdsBytes,0,tdsBytes.length);
		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command((byte) 70,dataStream.toByteArray()))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
