/*
 * Sends command 36 with 0x00 when the flag is true and 0x01 when it is false, the same inverted
 * mapping as command 12. Delegate mode passes the flag to setOption instead, and a failed send
 * reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure7 implements Runnable {
	private DeviceController controller;
	private final boolean flag;

	JClosure7(DeviceController controller, boolean flag) {
		this.controller = controller;
		this.flag = flag;
	}

	public final void run() {
		if (!this.controller.isReady()) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.setOption(this.flag);
			return;
		}

		boolean success = false;
		if (this.flag) {
			success = DeviceController.send(new Command(
					(byte) 36,
					new byte[] {0x00}
			));
		}
		else {
			success = DeviceController.send(new Command(
					(byte) 36,
					new byte[] {0x01}
			));
		}

		if (!success) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}

	}
}
