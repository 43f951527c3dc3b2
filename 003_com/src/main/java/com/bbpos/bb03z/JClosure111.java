/*
 * Sends a string of decimal digits to the device as command 10, or hands the string to the
 * delegate in delegate mode; a failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.bb03z;

import java.io.ByteArrayOutputStream;

final class JClosure111 implements Runnable {
	private DeviceController controller;
	private final String text;

	JClosure111(DeviceController controller, String s) {
		this.controller = controller;
		this.text = s;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.sendNumericDigits(this.text);
			return;
		}
		// each decimal digit is sent as one byte
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		for (int i=0; i < text.length();i++) {
			// "59" becomes bytes 5 then 9; a non-digit character makes Integer.parseInt throw
			// NumberFormatException out of run.
			temp.write(Integer.parseInt(text.substring(i,i+1)));
		}
		if (!DeviceController.send(new Command((byte) 10,temp.toByteArray()))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
