/*
 * Runs a background thread that polls a piped input stream every 10 ms and hands whatever bytes
 * are available to the CommLink's onDataReceived. stop only sets a flag, and the thread sees it on
 * its next loop pass.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

class LoggingPipePoller extends Poller {
	
	private volatile boolean stopped = false;
	private CommLink link;
	private PipedInputStream pipe;
	
	static {
		LoggingPipePoller.class.getName();
	}
	
	protected LoggingPipePoller(CommLink link, PipedInputStream pipe) {
		this.link = link;
		this.pipe = pipe;
	}
	
	@Override
	protected final void start2() {
		new Thread(new Runnable() {
			
			@Override
			public final void run() {
				// Every exception is swallowed, so the thread keeps polling until stop is called.
				while (!stopped) {
					try {
						int available = pipe.available();
						if (available > 0) {
							byte[] buffer = new byte[available];
							pipe.read(buffer);
							link.onDataReceived(buffer);
						} else {
							try {
								Thread.sleep(10L);
							} catch (InterruptedException e) {}
						}
					} catch (IOException e) {} catch (Exception e) {}
				}
			}
		}).start();
	}
	
	@Override
	protected final void stop() {
		// Does not interrupt the thread, which can finish its current read or 10 ms sleep first.
		stopped = true;
	}
}
