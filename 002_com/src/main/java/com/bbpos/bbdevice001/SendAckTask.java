/*
 * Runnable that sends three bytes taken from a received message back through the CommLink's sender
 * and then wakes one thread waiting on the link's lock.
 */
package com.bbpos.bbdevice001;

final class SendAckTask implements Runnable {
	
	private CommLink commLink;
	private final byte[] data;
	
	SendAckTask(CommLink commLink, byte[] data) {
		this.commLink = commLink;
		this.data = data;
	}
	
	@Override
	public final void run() {
		commLink.packet.getType();
		byte[] skipped = new byte[3];
		// Takes bytes 4 to 6, so data must hold at least 7 bytes or arraycopy throws.
		System.arraycopy(data, 4, skipped, 0, skipped.length);
		commLink.sender.send(skipped);
		synchronized (commLink.lock) {
			commLink.lock.notify();
			return;
		}
	}
}
