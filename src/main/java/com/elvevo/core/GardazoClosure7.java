package com.elvevo.core;

/**
 * Asks the controller to check for a card, with no timeout argument.
 */
class GardazoClosure7 implements Runnable {

	private final Gardazo gardazo;

	GardazoClosure7(
			Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		gardazo.posController.doCheckCard();
	}
}
