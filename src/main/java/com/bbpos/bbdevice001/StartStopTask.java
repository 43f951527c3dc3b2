package com.bbpos.bbdevice001;

/**
 * Common base for the background readers and the recorder. Each subclass starts its own thread in
 * start and signals it to end in stop.
 */
abstract class StartStopTask {
	/**
	 * Starts the task.
	 */
	protected abstract void start();

	/**
	 * Stops the task.
	 */
	protected abstract void stop();
}
