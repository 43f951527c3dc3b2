/*
 * Common start and stop contract for the classes that feed incoming bytes or audio to a CommLink.
 */
package com.bbpos.bbdevice001;

abstract class Poller {
	protected abstract void start2();
	protected abstract void stop();
}
