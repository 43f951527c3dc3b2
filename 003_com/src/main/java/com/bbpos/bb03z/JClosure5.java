/*
 * Sends the host decision as command 28: APPROVED maps to 0x00 and DECLINED to 0x01. In delegate
 * mode CMD_NOT_AVAILABLE is reported instead, and a failed send reports DEVICE_BUSY.
 */
package com.bbpos.bb03z;

final class JClosure5 implements Runnable {
	private DeviceController controller;
	private final ControllerTypes.Decision decision;

	JClosure5(DeviceController controller, ControllerTypes.Decision arpcDecision) {
		this.controller = controller;
		this.decision = arpcDecision;
	}

	public final void run() {
		if (!this.controller.isReady() ) {
			return;
		}
		if (DeviceController.delegateMode) {
			this.controller.reportError(ControllerTypes.Error.CMD_NOT_AVAILABLE, "");
			return;
		}

		// Any other decision, null included, keeps this default and is sent as 0x00, the same as
		// APPROVED.
		byte dataToSend = 0x00;
		if (decision == ControllerTypes.Decision.APPROVED) {
			dataToSend = 0x00;
		}
		else if (decision == ControllerTypes.Decision.DECLINED) {
			dataToSend = 0x01;
		}

		if (!DeviceController.send(new Command(
				(byte) 28,
				new byte[] { (byte) dataToSend }
		))) {
			this.controller.reportError(ControllerTypes.Error.DEVICE_BUSY, "");
		}
	}
}
