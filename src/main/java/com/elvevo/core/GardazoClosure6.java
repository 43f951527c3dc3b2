package com.elvevo.core;

/**
 * Starts a trade on the controller.
 */
class GardazoClosure6 implements Runnable {

	private final Gardazo gardazo;

	GardazoClosure6(
			Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		gardazo.posController
				.doTrade(30);	//start EMV process, timeout is 30 seconds
	}
}
