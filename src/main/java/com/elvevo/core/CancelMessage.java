package com.elvevo.core;

import com.elvevo.core.common.enums.CoreDeviceError;

/**
 * Reports a cancelled transaction to the terminal as a device error, then logs it.
 */
class CancelMessage implements Runnable {
	private final ScheduleCancelTask task;

	CancelMessage(ScheduleCancelTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Reaches the terminal through the posting task's Gardazo, so both share one instance.
		task.gardazo.terminal.sendDeviceError(CoreDeviceError.TRANSACTION_CANCELLED);
		task.gardazo.terminal.log(Gardazo.LOG + " Transaction cancelled gardazo");
	}
}
