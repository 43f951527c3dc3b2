/*
 * Sends command 96 carrying only the session id after clearing the response buffer, or calls
 * queryInfo on the delegate in delegate mode; a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure97 implements Runnable {
	private DeviceController controller;

	JClosure97(DeviceController controller) {
		this.controller = controller;
	}

	public final void run()	{
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			DeviceController.delegate.queryInfo();
			return;
		}

		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command(
				(byte) 96,
				new byte[] { SessionState.sessionId }
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
