/*
 * Sends command 12 with one byte from the flag: true gives 0x00, false gives 0x01. Delegate mode
 * reports CMD_NOT_AVAILABLE instead, and a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure3 implements Runnable {
	private DeviceController controller;
	private final boolean flag;

	JClosure3(DeviceController controller, boolean flag) {
		this.controller = controller;
		this.flag = flag;
	}

	public final void run()	{
		if (!this.controller.isReady() ) {
			return;
		}

		if (DeviceController.delegateMode) {
			this.controller.reportError(ControllerTypes.Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		byte dataToSend = (byte) (this.flag?0:0x01);
		if (!DeviceController.send(new Command(
				(byte) 12,
				new byte[] { (byte) dataToSend }
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
