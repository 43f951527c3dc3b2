/*
 * Writes each byte array to an output stream in one call, with no chunking or flushing. An
 * IOException is printed and those bytes are dropped. close leaves the stream open.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

class LoggingStreamWriter extends DataSender {

	private DataListener listener;
	private OutputStream stream;
	private static final String TAG = LoggingStreamWriter.class.getName();

	// Logging is disabled; messages are discarded.
	private void log(String message) {
	}

	protected LoggingStreamWriter(DataListener listener, OutputStream outputStream) {
		this.listener = listener;
		this.stream = outputStream;
	}

	@Override
	protected void send(byte[] bytes) {
		try {
			log("send data : " + BytesToText.bytesToHex(bytes));
			stream.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void close() {
	}

}
