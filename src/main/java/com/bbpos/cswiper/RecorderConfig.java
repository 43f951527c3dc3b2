package com.bbpos.cswiper;

/**
 * Recorder option of the audio command runner.
 */
final class RecorderConfig {
	/** Reads and drops one second of input before a command plays, so stale audio is not decoded as its reply. */
	static final boolean drainBeforePlay = true;
}
