/*
 * Sends command 18 with the hex text decoded to bytes, or with a null payload when the text is
 * null. In delegate mode the text, null or not, goes to sendKeyData instead; a failed send reports
 * DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure4 implements Runnable {
	private DeviceController controller;
	private final String text;

	JClosure4(DeviceController controller, String text) {
		this.controller = controller;
		this.text = text;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.sendKeyData(text);
			return;
		}
		boolean success = false;
		// Null is kept away from hexToBytes and sent as a null payload instead.
		if (text != null) {
			success = DeviceController.send(new Command(
					(byte) 18,
					HexUtil.hexToBytes(text)
			));
		}
		else {
			success = DeviceController.send(new Command(
					(byte) 18,
					null
			));
		}
		if (!success) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}

	}
}
