/*
 * Sends the session id followed by the given bytes as command 74, and reports DEVICE_BUSY if the
 * send fails. In session mode nothing is sent: an active session has its watchdog cancelled and is
 * stopped instead.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure12 implements Runnable {
	private DeviceController controller;
	private final byte[] value;

	JClosure12(DeviceController controller, byte[] value) {
		this.controller = controller;
		this.value = value;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.sessionMode) {
			if (SessionState.active) {
				DeviceController.watchdog.cancel();
				SessionState.stop();
			}
			return;
		}

		// The shared buffer is emptied before the send, so it is empty even when the send then
		// fails.
		DeviceController.responseBuffer.clear();
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		temp.write(SessionState.sessionId);
		temp.write(value,0,value.length);

		if (!DeviceController.send(new Command((byte) 74,temp.toByteArray()))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
