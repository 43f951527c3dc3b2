/*
 * Sender that writes each byte array to an OutputStream and flushes it at once.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

final class StreamSender extends Sender {
	
	private OutputStream output;
	
	protected StreamSender(OutputStream output) {
		this.output = output;
	}
	
	@Override
	protected final void send(byte[] rawData) {
		try {
			output.write(rawData, 0, rawData.length);
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected final void close() {}
}
