/*
 * Starts the shared session state; the controller argument is ignored and not stored.
 */
package com.bbpos.bb03z;

final class JClosure25 implements Runnable {
	JClosure25(DeviceController controller) {
	}

	public final void run() {
		SessionState.start();
	}
}
