/*
 * Writes each byte array to an output stream in one call and then flushes. An IOException is
 * printed and the bytes are lost. close does nothing.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

class StreamWriter extends DataSender {

	private OutputStream stream;
	private static final String TAG = StreamWriter.class.getName();

	protected StreamWriter(OutputStream outputStream) {
		this.stream = outputStream;
	}

	@Override
	protected void send(byte[] bytes) {
		try {
			stream.write(bytes, 0, bytes.length);
			stream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void close() {
	}

}
