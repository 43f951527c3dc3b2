/*
 * Sends command 38 carrying only the session id after clearing the response buffer, or calls
 * clearDisplay on the delegate in delegate mode; a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure8 implements Runnable {
	private DeviceController controller;

	JClosure8(DeviceController controller) {
		this.controller = controller;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.clearDisplay();
			return;
		}

		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command(
				(byte) 38,
				new byte[] { SessionState.sessionId }
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
