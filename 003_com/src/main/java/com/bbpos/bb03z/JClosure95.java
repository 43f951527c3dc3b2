/*
 * Sends command 8 with the session id, the same bytes the session-mode-aware sender uses but
 * without its session-mode branch; delegate mode calls resetSession instead.
 */
package com.bbpos.bb03z;

final class JClosure95 implements Runnable {
	private DeviceController controller;

	JClosure95(DeviceController controller) {
		this.controller = controller;
	}

	public final void run()	{
		if (!this.controller.isReady() ) {
			return;
		}

		if (DeviceController.delegateMode) {
			DeviceController.delegate.resetSession();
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
