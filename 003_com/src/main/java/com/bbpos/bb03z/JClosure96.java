/*
 * Sends the entry of hexValues chosen by hexIndex as command 118. The payload is the session id, a
 * fixed five-byte header, a length, then the decoded value. In delegate mode pendingData goes to
 * sendHexValue instead, and a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure96 implements Runnable {
	private DeviceController controller;

	JClosure96(DeviceController controller) {
		this.controller = controller;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}

		if (DeviceController.delegateMode) {
			DeviceController.delegate.sendHexValue(DeviceController.pendingData);
			return;
		}

		DeviceController.responseBuffer.clear();
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		// hexIndex must lie inside hexValues, or ArrayIndexOutOfBoundsException leaves run.
		byte[] valueByte = HexUtil.hexToBytes(DeviceController.hexValues[DeviceController.hexIndex]);
		temp.write(SessionState.sessionId);
		temp.write(0x21);
		temp.write((byte)0xff);
		temp.write((byte)0x00);
		temp.write((byte)0x00);
		// two-byte big-endian length followed by the value
		temp.write((valueByte.length>>8) & 0xff);
		temp.write(valueByte.length&0xff);
		temp.write(valueByte, 0, valueByte.length);

		if (!DeviceController.send(new Command(
				(byte) 118,
				temp.toByteArray()
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
