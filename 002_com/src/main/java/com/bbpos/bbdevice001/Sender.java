/*
 * Contract for writing raw bytes to a device link and closing it.
 */
package com.bbpos.bbdevice001;

abstract class Sender {
	protected abstract void send(byte[] data);
	protected abstract void close();
}
