package com.bbpos.codec;

/**
 * Transmit settings FrameEncoder turns a frame into samples with. Defaults are those the
 * command layer's audio sender uses for the same waveform (2 silent samples each side, 44.1 kHz
 * output, modulation 0).
 */
final class AudioConfig {

	protected static int samplesPerBit = 1;
	protected static int frameSamples = 2;
	protected static double sampleRate = 44100.0;
	protected static int amplitude = 0;
	protected static int lowRateAmplitude = 0;

	private AudioConfig() {
	}
}
