/*
 * Delivers bytes from an input stream to a listener on a background thread that polls available
 * and sleeps 10 ms while it is zero. stop only sets the flag checked on each pass and does not
 * wait for the thread.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class StreamReader extends StartStopTask {

	private DataListener listener;
	private InputStream input;
	private volatile boolean running = false;
	private static final String TAG = StreamReader.class.getName();

	/**
	 * Nothing is read until start is called. The stream is not closed by this class.
	 */
	protected StreamReader(DataListener listener, InputStream input) {
		this.listener = listener;
		this.input = input;
	}

	@Override
	protected void start() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!running) {
					try {
						int available = input.available();
						if (available > 0) {
							byte[] rawData = new byte[available];
							int read = input.read(rawData);
							if (read > 0) {
								// A short read is trimmed with Arrays.copyOf, so 6 bytes read into
								// an 8-byte array yield 6 bytes.
								listener.onData(read == available ? rawData : Arrays.copyOf(rawData, read));
							}
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						// A read failure ends the thread for good.
						break;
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
