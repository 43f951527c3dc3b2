/*
 * Keeps a Gardazo so the Bluetooth open can run later, on whatever thread executes this Runnable;
 * run does nothing else.
 */
package com.elvevo.core;

/**
 * Runnable that calls openCommunicationOf on the Gardazo with true and the Bluetooth POS type.
 */
class OpenBluetoothTask implements Runnable {

	private final Gardazo gardazo;

	OpenBluetoothTask(Gardazo gardazo) {
		this.gardazo = gardazo;
	}

	@Override
	public void run() {
		Gardazo.openCommunicationOf(gardazo, true, Gardazo.POS_TYPE.BLUETOOTH);
	}
}
