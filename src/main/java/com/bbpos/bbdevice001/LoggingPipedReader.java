/*
 * Polls a piped input stream on a background thread and passes each batch of queued bytes to the
 * listener, sleeping 10 ms whenever nothing is available. Exceptions are caught on each pass and
 * the loop carries on.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

class LoggingPipedReader extends StartStopTask {
	
	private DataListener listener;
	private PipedInputStream input;
	private volatile boolean running = false;
	private static final String TAG = LoggingPipedReader.class.getName();

	// Logging is disabled; messages are discarded.
	private void log(String message) {
	}

	protected LoggingPipedReader(DataListener listener,
			PipedInputStream input) {
		this.listener = listener;
		this.input = input;
	}

	@Override
	protected void start() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop runs while the flag is false. stop sets it to true, and nothing clears
				// it again, so a thread started after stop ends at once.
				while (!running) {
					try {
						int available = input.available();
						if (available > 0) {
							byte[] rawData = new byte[available];
							input.read(rawData);
							log("Receive data : " + BytesToText.bytesToHex(rawData));
							listener.onData(rawData);
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								log("Receive data exception : " + e.getMessage());
							}
						}
					} catch (IOException e) {
						log("Receive data IO exception : " + e.getMessage());
					} catch (Exception e) {
						log("Receive data exception : " + e.getMessage());
					}
				}
			}
		});
		thread.start();
	}

	@Override
	protected void stop() {
		running = true;
	}

}
