/*
 * A plain holder of one frame rule, set once through the constructor; the counts and offsets are
 * stored as doubles.
 */
package com.bbpos.bbdevice001;

/**
 * One frame rule of the audio packet decoder: a frame whose first byte equals frameType has a
 * header of headerLength bytes, and its payload length is the lengthSize bytes (low byte first)
 * that start at offset lengthOffset.
 */
class AudioParams {
	/**
	 * Compared with the first byte of a frame to pick this rule.
	 */
	protected int frameType;
	protected double headerLength;
	protected double lengthOffset;
	protected double lengthSize;

	protected AudioParams(int frameType, double headerLength, double lengthOffset, double lengthSize) {
		this.frameType = frameType;
		this.headerLength = headerLength;
		this.lengthOffset = lengthOffset;
		this.lengthSize = lengthSize;
	}
}
