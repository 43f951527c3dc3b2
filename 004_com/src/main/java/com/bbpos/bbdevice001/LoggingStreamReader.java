package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;

class LoggingStreamReader extends StartStopTask {
	
	private DataListener listener;
	private InputStream input;
	private boolean running = false;
	private static final String TAG = LoggingStreamReader.class.getName();

	// Logging is disabled; messages are discarded.
	private void log(String message) {
	}

	protected LoggingStreamReader(DataListener listener, InputStream input) {
		this.listener = listener;
		this.input = input;
	}

	@Override
	protected void start2() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!running) {
					try {
						int available = input.available();
						if (available > 0) {
							byte[] rawData = new byte[available];
							input.read(rawData);
							log("receive data : " + BytesToText.bytesToHex(rawData));
							listener.onData(rawData);
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						continue;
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
