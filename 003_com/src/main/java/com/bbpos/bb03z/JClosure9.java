/*
 * Sends command 40 carrying only the session id after clearing the response buffer, or calls
 * removeAllAids on the delegate in delegate mode; a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure9 implements Runnable {
	private DeviceController controller;

	JClosure9(DeviceController controller) {
		this.controller = controller;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.removeAllAids();
			return;
		}

		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command(
				(byte) 40,
				new byte[] { SessionState.sessionId }
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
