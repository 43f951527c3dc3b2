/*
 * Runnable that reports the end of a Bluetooth scan to the controller's static listener.
 */
package com.bbpos.bbdevice;

final class BBDeviceControllerClosure89 implements Runnable {

	BBDeviceControllerClosure89(BBDeviceController controller) {
	}

	@Override
	public final void run() {
		BBDeviceController.listener.onBTScanStopped();
	}
}
