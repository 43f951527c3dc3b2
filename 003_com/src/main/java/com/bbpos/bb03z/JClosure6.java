/*
 * Sends the prepared payload as command 128, which the byte cast turns into -128. Delegate mode
 * passes only the text to sendRawCommand and leaves the payload unused; a failed send reports
 * DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure6 implements Runnable {
	private DeviceController controller;
	private final byte[] payload;
	private final String text;

	JClosure6(DeviceController controller, String text, byte[] payload) {
		this.controller = controller;
		this.text = text;
		this.payload = payload;
	}

	public final void run()	{
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.sendRawCommand(this.text);
			return;
		}
		if (!DeviceController.send(new Command(
				(byte) 128,
				payload
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
