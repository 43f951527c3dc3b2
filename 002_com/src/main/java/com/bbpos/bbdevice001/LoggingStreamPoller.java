/*
 * Runs a background thread that polls an InputStream every 10 ms and passes each batch of
 * available bytes to the CommLink's onDataReceived. The thread ends when stop sets the flag or
 * when a read throws IOException.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class LoggingStreamPoller extends Poller {
	
	private volatile boolean stopped = false;
	private CommLink link;
	private InputStream input;
	
	static {
		LoggingStreamPoller.class.getName();
	}
	
	protected LoggingStreamPoller(CommLink link, InputStream input) {
		this.link = link;
		this.input = input;
	}
	
	@Override
	protected final void start2() {
		new Thread(new Runnable() {
			
			@Override
			public final void run() {
				while (!stopped) {
					try {
						int available = input.available();
						if (available > 0) {
							byte[] buffer = new byte[available];
							int read = input.read(buffer);
							if (read > 0) {
								// Trims the buffer when read returns fewer bytes than available
								// reported, e.g. 3 of 8 bytes gives a 3-byte array.
								link.onDataReceived(read == available ? buffer : Arrays.copyOf(buffer, read));
							}
						} else {
							try {
								Thread.sleep(10L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}).start();
	}
	
	@Override
	protected final void stop() {
		stopped = true;
	}
}
