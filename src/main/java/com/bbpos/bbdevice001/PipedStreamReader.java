/*
 * Polls a piped input stream on its own thread and passes each batch of available bytes to the
 * listener. It sleeps 10 ms between empty polls.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

class PipedStreamReader extends StartStopTask {

	private DataListener listener;
	private PipedInputStream input;
	private volatile boolean running = false;

	protected PipedStreamReader(DataListener listener, PipedInputStream input) {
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
						// An IOException does not end the loop. Polling goes on until stop sets
						// the flag.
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
