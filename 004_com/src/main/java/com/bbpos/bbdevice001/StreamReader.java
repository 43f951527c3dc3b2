package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;

class StreamReader extends StartStopTask {

	private DataListener listener;
	private InputStream input;
	private boolean running = false;
	private static final String TAG = StreamReader.class.getName();

	/**
	 * Nothing is read until start2 is called. The stream is not closed by this class.
	 */
	protected StreamReader(DataListener listener, InputStream input) {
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
