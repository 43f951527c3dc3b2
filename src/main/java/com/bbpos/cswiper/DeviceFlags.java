/*
 * Keeps one process-wide word of independent flag bits that callers test with isSet.
 */
package com.bbpos.cswiper;

/**
 * Wait adjustments of the audio command runner, as bits of one flag word. All are off unless set.
 */
final class DeviceFlags {
	/** Replays an unacknowledged command for 15 s instead of 3 s. */
	static final int extendedWait = 0x01;
	/** Waits 30 s for every reply. */
	static final int longTimeout = 0x02;
	/** Doubles the wait for a reply. */
	static final int doubleTimeout = 0x04;

	/**
	 * Static and mutable, so it is shared by every caller. For example, 0x06 sets longTimeout and
	 * doubleTimeout.
	 */
	static int flags = 0;

	static boolean isSet(int flag) {
		return (flags & flag) != 0;
	}
}
