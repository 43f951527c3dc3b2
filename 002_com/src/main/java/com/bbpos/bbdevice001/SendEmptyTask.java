/*
 * Runnable that sends a zero-length array through the CommLink's sender and then wakes one thread
 * waiting on the link's lock.
 */
package com.bbpos.bbdevice001;

final class SendEmptyTask implements Runnable {
	
	private CommLink commLink;
	
	SendEmptyTask(CommLink commLink) {
		this.commLink = commLink;
	}
	
	@Override
	public final void run() {
		commLink.packet.getType();
		byte[] empty = new byte[0];
		commLink.sender.send(empty);
		synchronized (commLink.lock) {
			commLink.lock.notify();
			return;
		}
	}
}
