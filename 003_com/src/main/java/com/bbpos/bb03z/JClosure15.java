/*
 * Passes a configuration table to the delegate's applyConfig; the command exists only in delegate
 * mode, so outside it CMD_NOT_AVAILABLE is reported and nothing goes to the device.
 */
package com.bbpos.bb03z;

import java.util.Hashtable;

final class JClosure15 implements Runnable {
	private DeviceController controller;
	private final Hashtable data;

	JClosure15(DeviceController controller, Hashtable data) {
		this.controller = controller;
		this.data = data;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.applyConfig(this.data);
			return;
		}
		this.controller.reportError(ControllerTypes.Error.CMD_NOT_AVAILABLE, "");
	}
}
