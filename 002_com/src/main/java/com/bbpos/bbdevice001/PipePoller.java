/*
 * Runs a background thread that polls a piped input stream every 10 ms and forwards available
 * bytes to the CommLink's onDataReceived until stop sets the flag.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

final class PipePoller extends Poller {
	
	private volatile boolean stopped = false;
	private CommLink link;
	private PipedInputStream pipe;
	
	protected PipePoller(CommLink link, PipedInputStream pipe) {
		this.link = link;
		this.pipe = pipe;
	}
	
	@Override
	protected final void start2() {
		new Thread(new Runnable() {
			
			@Override
			public final void run() {
				while (!stopped) {
					try {
						int available = pipe.available();
						if (available > 0) {
							byte[] input = new byte[available];
							pipe.read(input);
							PipePoller.this.link.onDataReceived(input);
						} else {
							try {
								Thread.sleep(10L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {}
				}
			}
		}).start();
	}
	
	@Override
	protected final void stop() {
		stopped = true;
	}
}
