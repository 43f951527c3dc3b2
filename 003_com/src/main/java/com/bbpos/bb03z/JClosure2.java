/*
 * Sends command 8 with the session id after clearing the response buffer, and reports DEVICE_BUSY
 * on failure. In session mode nothing is sent; an active session has its watchdog cancelled and is
 * stopped instead.
 */
package com.bbpos.bb03z;

final class JClosure2 implements Runnable {
	private DeviceController controller;

	JClosure2(DeviceController controller) {
		this.controller = controller;
	}

	public final void run()	{
		if (!this.controller.isReady() ) {
			return;
		}

		if (DeviceController.sessionMode) {
			if (SessionState.active) {
				DeviceController.watchdog.cancel();
				SessionState.stop();
			}
			return;
		}

		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command(
				(byte) 8,
				new byte[] { SessionState.sessionId }
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
