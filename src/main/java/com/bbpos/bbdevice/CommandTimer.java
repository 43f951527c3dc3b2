/*
 * Each start() runs one background thread that sleeps for timeoutMillis and then reports TIMEOUT
 * to the controller, unless cancel() interrupts it first.
 */
package com.bbpos.bbdevice;

/**
 * Response timer of a command the controller sends itself: start() arms it; when no reply has
 * disarmed it within the timeout, the controller reports TIMEOUT.
 */
final class CommandTimer {

	private final BBDeviceController controller;
	private final long timeoutMillis;
	private Thread timer;

	protected CommandTimer(BBDeviceController controller, long timeoutMillis) {
		this.controller = controller;
		this.timeoutMillis = timeoutMillis;
	}

	protected synchronized void start() {
		// Cancelling first keeps at most one timer alive, so a second start restarts the full
		// timeout.
		cancel();
		timer = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(timeoutMillis);
				} catch (InterruptedException e) {
					return;
				}
				controller.notifyError(BBDeviceController.Error.TIMEOUT, "");
			}
		});
		timer.start();
	}

	protected synchronized void cancel() {
		if (timer != null) {
			timer.interrupt();
			timer = null;
		}
	}
}
