/*
 * Sends the single byte 0xFE as command 10, the same command the digit sender uses, or calls
 * sendNumericFE on the delegate in delegate mode; a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure113 implements Runnable {
	private DeviceController controller;

	JClosure113(DeviceController controller) {
		this.controller = controller;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.sendNumericFE();
			return;
		}
		if (!DeviceController.send(new Command((byte) 10,new byte[] { (byte) 0xfe }	))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
