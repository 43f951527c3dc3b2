/*
 * Sends command 44 with the session id, or calls disableMode on the delegate. modeEnabled becomes
 * false only after a successful send; on failure DEVICE_BUSY is reported and the flag keeps its
 * old value.
 */
package com.bbpos.bb03z;

final class JClosure13 implements Runnable {
	private DeviceController controller;

	JClosure13(DeviceController controller) {
		this.controller = controller;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}

		if (DeviceController.delegateMode) {
			DeviceController.delegate.disableMode();
			return;
		}

		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command((byte) 44,new byte[] { SessionState.sessionId }	))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
			return;
		}
		DeviceController.modeEnabled = false;
	}
}
