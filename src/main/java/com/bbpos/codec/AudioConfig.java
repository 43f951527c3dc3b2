/*
 * Three static integers that are not final, so a write here changes them for every later reader.
 * The private constructor blocks instances.
 */
package com.bbpos.codec;

/**
 * The transmit settings FrameEncoder reads that no ControllerConfig field is shown to be (the rate
 * and the 11025 Hz amplitude are ControllerConfig.ratio and ControllerConfig.gain). Defaults are
 * those the command layer's audio sender uses for the same waveform: 2 silent bytes each side,
 * and at 3000 Hz the plain two-level waveform (modulation 0).
 */
final class AudioConfig {

	protected static int samplesPerBit = 1;
	protected static int frameSamples = 2;
	protected static int lowRateAmplitude = 0;

	private AudioConfig() {
	}
}
