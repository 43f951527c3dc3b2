package com.bbpos.bbdevice001;

abstract class DataSender {

	/**
	 * Both writers shown implement this as a no-op.
	 */
	protected abstract void getLastCommandCode();

	/**
	 * Sends the bytes to the device. The transport and chunking are up to the subclass.
	 */
	protected abstract void playSignal(byte[] bytes);

}
