package com.bbpos.bbdevice001;

/**
 * One frame rule of the audio packet decoder: a frame whose first byte equals frequency has a
 * header of volume bytes, and its payload length is the postambleLength bytes (low byte first)
 * that start at offset preambleLength.
 */
class AudioParams {
	protected int frequency;
	protected double volume;
	protected double preambleLength;
	protected double postambleLength;

	protected AudioParams(int frequency, double volume, double preambleLength, double postambleLength) {
		this.frequency = frequency;
		this.volume = volume;
		this.preambleLength = preambleLength;
		this.postambleLength = postambleLength;
	}
}
