/*
 * A plain record of four integers set once by its constructor. The fields stay protected and
 * mutable, and nothing here checks that the length field lies inside the header.
 */
package com.bbpos.codec;

/**
 * One frame rule of the audio frame decoder: a frame whose first byte is frameType has a header
 * of headerLength bytes, and its payload length is the lengthSize bytes (low byte first) that
 * start at lengthOffset.
 */
class BandConfig {
	protected int frameType;
	protected int headerLength;
	protected int lengthOffset;
	protected int lengthSize;

	protected BandConfig(int frameType, int headerLength, int lengthOffset, int lengthSize) {
		this.frameType = frameType;
		this.headerLength = headerLength;
		this.lengthOffset = lengthOffset;
		this.lengthSize = lengthSize;
	}
}
