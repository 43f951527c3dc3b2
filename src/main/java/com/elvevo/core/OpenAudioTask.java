package com.elvevo.core;

/**
 * Runnable that calls access$000 on the Gardazo with true and the audio POS type.
 */
class OpenAudioTask implements Runnable {

	private final Gardazo gardazo;

	OpenAudioTask(Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		Gardazo.access$000(gardazo, true, Gardazo.POS_TYPE.AUDIO);
	}
}
