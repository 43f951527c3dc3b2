/*
 * Passes itself to the CancelMessage it schedules. The post is not kept, so nothing here can
 * remove it once made.
 */
package com.elvevo.core;

import android.os.Handler;

/**
 * Schedules the cancellation report instead of sending it at once.
 */
class ScheduleCancelTask implements Runnable {
	final Gardazo gardazo;

	ScheduleCancelTask(Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		// Handler() binds to the calling thread's Looper, so run() must execute on a Looper
		// thread; delay is 2000 ms.
		new Handler()
				.postDelayed(new CancelMessage(this), 2000);
	}
}
