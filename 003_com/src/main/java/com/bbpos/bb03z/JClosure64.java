/*
 * Sends command 4 with the payload from buildPayload, then resets primaryValue and secondaryValue
 * to "0" and textValue to empty. The result of send is ignored, so the reset happens whether or
 * not the send succeeded.
 */
package com.bbpos.bb03z;

final class JClosure64 implements Runnable {
	private DeviceController controller;

	JClosure64(DeviceController controller) {
		this.controller = controller;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}

		DeviceController.send(new Command((byte) 4, DeviceController.buildPayload()));
		DeviceController.primaryValue = "0";
		DeviceController.secondaryValue = "0";
		DeviceController.access$5500(null);
		DeviceController.textValue = "";
		DeviceController.access$5800(false);
	}
}
