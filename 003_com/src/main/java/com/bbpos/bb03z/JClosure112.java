/*
 * Sends the single byte 0xFF as command 10, the same command the digit sender uses, or calls
 * sendNumericFF on the delegate in delegate mode; a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure112 implements Runnable {
	JClosure112(DeviceController controller) {
		this.controller = controller;
	}

	private DeviceController controller;
	public final void run()	{
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.sendNumericFF();
			return;
		}
		if (!DeviceController.send(new Command((byte) 10,new byte[] { (byte) 0xff }	))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
