package com.elvevo.core;

/**
 * Runnable that calls access$000 on the Gardazo with true and the audio POS type.
 */
class GardazoClosure2 implements Runnable {

	private final Gardazo gardazo;

	GardazoClosure2(Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		Gardazo.access$000(gardazo, true, Gardazo.POS_TYPE.AUDIO);
	}
}
