/*
 * Passes the text to the delegate's applyText; outside delegate mode CMD_NOT_AVAILABLE is reported
 * and nothing goes to the device.
 */
package com.bbpos.bb03z;

final class JClosure21 implements Runnable {
	private DeviceController controller;
	private final String text;

	JClosure21(DeviceController controller, String text) {
		this.controller = controller;
		this.text = text;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.applyText(this.text);
			return;
		}

		this.controller.reportError(ControllerTypes.Error.CMD_NOT_AVAILABLE, "");
	}
}
