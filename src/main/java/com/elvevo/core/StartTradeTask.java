/*
 * Keeps a Gardazo and, when run, calls doTrade on its posController with a fixed 30.
 */
package com.elvevo.core;

/**
 * Starts a trade on the controller.
 */
class StartTradeTask implements Runnable {

	private final Gardazo gardazo;

	StartTradeTask(
			Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		gardazo.posController
				.doTrade(30);	//start EMV process, timeout is 30 seconds
	}
}
