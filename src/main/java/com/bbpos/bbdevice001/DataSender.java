package com.bbpos.bbdevice001;

abstract class DataSender {

	/**
	 * Ends the writer: the audio writer releases its track and volume, the others do nothing.
	 */
	protected abstract void close();

	/**
	 * Sends the bytes to the device. The transport and chunking are up to the subclass.
	 */
	protected abstract void send(byte[] bytes);

}
