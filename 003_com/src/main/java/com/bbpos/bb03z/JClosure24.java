package com.bbpos.bb03z;

final class JClosure24 implements Runnable {
	private DeviceController controller;

	JClosure24(DeviceController controller) {
		this.controller = controller;
	}

	/**
	 * There is no isReady or delegateMode check, so the command is sent in every mode.
	 */
	public final void run() {
		DeviceController.responseBuffer.clear();
		if (!DeviceController.send(new Command(
				(byte) 80,
				new byte[] { SessionState.sessionId,(byte) 0x00,(byte) 0xfa }
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
			return;
		}

		// The watchdog starts only after a successful send, and the thread then blocks on
		// responseLock.
		DeviceController.watchdog.start();
		// block until the response side signals the lock
		synchronized (DeviceController.responseLock) {
			try {
				// A response that came before the wait is not waited for. An interrupt is
				// swallowed, and the outcome is then decided by lastResponse alone.
				if (DeviceController.lastResponse == null) {
					DeviceController.responseLock.wait();
				}
			}
			catch (InterruptedException e) { }
		}
		// A null lastResponse after waking counts as failure.
		if (DeviceController.lastResponse == null) {
			this.controller.notifyResult(false);
			return;
		}
		this.controller.notifyResult(true);
	}
}
