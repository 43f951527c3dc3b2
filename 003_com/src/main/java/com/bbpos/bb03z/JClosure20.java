/*
 * Sends hex text to the device as command 72, decoded to bytes and placed after the session id, or
 * passes the text unchanged to the delegate's sendConfigHex. The payload matches the layout of
 * command 70, only the command byte differs. The response buffer is cleared only after the payload
 * is built, just before the send; a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure20 implements Runnable {
	private DeviceController controller;
	private final String text;

	JClosure20(DeviceController controller, String text) {
		this.controller = controller;
		this.text = text;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.sendConfigHex(this.text);
			return;
		}

		byte[] tdsBytes = HexUtil.hexToBytes(this.text);
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		dataStream.write(SessionState.sessionId);
		dataStream.write(tdsBytes,0,tdsBytes.length);

		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command(
				(byte) 72,
				dataStream.toByteArray()
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
