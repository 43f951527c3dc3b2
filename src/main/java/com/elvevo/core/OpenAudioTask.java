/*
 * Keeps a Gardazo so the audio open can run later, on whatever thread executes this Runnable.
 */
package com.elvevo.core;

/**
 * Runnable that calls openCommunicationOf on the Gardazo with true and the audio POS type.
 */
class OpenAudioTask implements Runnable {

	private final Gardazo gardazo;

	OpenAudioTask(Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		Gardazo.openCommunicationOf(gardazo, true, Gardazo.POS_TYPE.AUDIO);
	}
}
