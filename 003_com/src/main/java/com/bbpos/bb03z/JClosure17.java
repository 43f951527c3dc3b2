/*
 * Passes a settings table to the delegate's applySettings; the command exists only in delegate
 * mode, so outside it CMD_NOT_AVAILABLE is reported and nothing goes to the device.
 */
package com.bbpos.bb03z;

import java.util.Hashtable;

final class JClosure17 implements Runnable {
	private DeviceController controller;
	private final Hashtable params;

	JClosure17(DeviceController controller, Hashtable params) {
		this.controller = controller;
		this.params = params;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.applySettings(this.params);
			return;
		}

		this.controller.reportError(ControllerTypes.Error.CMD_NOT_AVAILABLE, "");
	}
}
