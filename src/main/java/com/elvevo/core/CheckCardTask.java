/*
 * Keeps a Gardazo and, when run, calls doCheckCard on its posController in the running thread.
 */
package com.elvevo.core;

/**
 * Asks the controller to check for a card, with no timeout argument.
 */
class CheckCardTask implements Runnable {

	private final Gardazo gardazo;

	CheckCardTask(
			Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		gardazo.posController.doCheckCard();
	}
}
