/*
 * Calls requestStatus on the delegate; outside delegate mode CMD_NOT_AVAILABLE is reported
 * instead.
 */
package com.bbpos.bb03z;

final class JClosure22 implements Runnable {
	private DeviceController controller;

	JClosure22(DeviceController controller) {
		this.controller = controller;
	}

	public final void run()	{
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.requestStatus();
			return;
		}
		this.controller.reportError(ControllerTypes.Error.CMD_NOT_AVAILABLE, "");
	}
}
