/*
 * Supplies a Runnable whose run has no effect; it keeps no reference to the controller it
 * receives.
 */
package com.bbpos.bbdevice;

/**
 * Runnable that does nothing when run; the constructor ignores the controller it is given.
 */
final class NoOpRunnable implements Runnable {

	NoOpRunnable(BBDeviceController controller) {
	}

	@Override
	public final void run() {
		// nothing to do
	}
}
