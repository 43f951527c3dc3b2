package com.bbpos.bbdevice001;

import android.os.Build;

/**
 * Builds an 8-bit audio sample buffer encoding bytes as tones. Every pattern is written in pairs
 * of equal bytes, one byte per channel of a stereo frame, and 0x80 is the midpoint level used for
 * silence and padding.
 */
public final class AudioSignalEncoder {
	// wave
	private final static byte[] wavePatternA = { (byte) 0xFB, 0x05 };
	private final static byte[] wavePatternB = { 0x05, (byte) 0xFB };
	private final static byte[] wavePatternC = { 0x05, (byte) 0xFB };
	private final static byte[] wavePatternD = { (byte) 0xFB, 0x05 };

	private final static byte[] wavePatternE = { (byte) 0xFB, (byte) 0xFB };
	private final static byte[] wavePatternF = { 0x05, 0x05 };
	private final static byte[] wavePatternG = { 0x05, 0x05 };
	private final static byte[] wavePatternH = { (byte) 0xFB, (byte) 0xFB };

	// 30-byte segments used when modulation == 1
	private final static byte[] preambleA = { //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
	};

	private final static byte[] preambleB = { //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
	};

	private final static byte[] preambleC = { //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
	};

	private final static byte[] preambleD = { //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
	};

	private final static byte[] tonePatternA = {
			(byte) 0x80, (byte) 0x80, //
			0x4B, 0x4B, //
			0x20, 0x20, //
			0x06, 0x06, //
			0, 0, //
			0x11, 0x11, 0x34, 0x34, //
			0x65, 0x65, (byte) 0x9A, (byte) 0x9A, //
			(byte) 0xCB, (byte) 0xCB, (byte) 0xEE, (byte) 0xEE, //
			(byte) 0xFF, (byte) 0xFF, (byte) 0xF9, (byte) 0xF9, //
			(byte) 0xDF, (byte) 0xDF, (byte) 0xB4, (byte) 0xB4, //
	};

	private final static byte[] tonePatternB = {
			(byte) 0x80, (byte) 0x80, //
			(byte) 0xB4, (byte) 0xB4, //
			(byte) 0xDF, (byte) 0xDF, //
			(byte) 0xF9, (byte) 0xF9, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xEE, (byte) 0xEE, //
			(byte) 0xCB, (byte) 0xCB, //
			(byte) 0x9A, (byte) 0x9A, //
			0x65, 0x65, //
			0x34, 0x34, 0x11, 0x11, //
			0, 0, //
			0x06, 0x06, 0x20, 0x20, //
			0x4B, 0x4B, //
	};

	private final static byte[] tonePatternC = {
			(byte) 0x80, (byte) 0x80, //
			0x65, 0x65, //
			0x4B, 0x4B, //
			0x34, 0x34, //
			0x20, 0x20, //
			0x11, 0x11, //
			0x06, 0x06, //
			0, 0, //
			0, 0, //
			0x06, 0x06, //
			0x11, 0x11, //
			0x20, 0x20, //
			0x34, 0x34, //
			0x4B, 0x4B, //
			0x65, 0x65, //
	};

	private final static byte[] tonePatternD = {
			(byte) 0x80, (byte) 0x80, //
			(byte) 0x9A, (byte) 0x9A, //
			(byte) 0xB4, (byte) 0xB4, //
			(byte) 0xCB, (byte) 0xCB, //
			(byte) 0xDF, (byte) 0xDF, //
			(byte) 0xEE, (byte) 0xEE, //
			(byte) 0xF9, (byte) 0xF9, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xF9, (byte) 0xF9, //
			(byte) 0xEE, (byte) 0xEE, //
			(byte) 0xDF, (byte) 0xDF, //
			(byte) 0xCB, (byte) 0xCB, //
			(byte) 0xB4, (byte) 0xB4, //
			(byte) 0x9A, (byte) 0x9A, //
	};

	// 11025Hz patterns
	private final static byte[] shortPatternA = { //
			(byte) 0x80, (byte) 0x80, //
			0, 0, //
			(byte) 0x80, (byte) 0x80, //
			(byte) 0xFF, (byte) 0xFF, //
	};

	private final static byte[] shortPatternB = { //
			(byte) 0x80, (byte) 0x80, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0x80, (byte) 0x80, //
			0, 0, //
	};

	private final static byte[] shortPatternC = { //
			(byte) 0x80, (byte) 0x80, //
			(byte) 0x26, (byte) 0x26, //
			0, 0, //
			(byte) 0x26, (byte) 0x26, //
	};

	private final static byte[] shortPatternD = { //
			(byte) 0x80, (byte) 0x80, //
			(byte) 0xDA, (byte) 0xDA, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xDA, (byte) 0xDA, //
	};

	private final static byte[] shortPatternE = { //
			(byte) 0x00, (byte) 0x00, //
			(byte) 0x00, (byte) 0x00, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
	};

	private final static byte[] shortPatternF = { //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			0, 0, //
			0, 0, //
	};

	private final static byte[] shortPatternG = { //
			0, 0, //
			0, 0, //
			0, 0, //
			0, 0, //
	};

	private final static byte[] shortPatternH = { //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
	};

	// keep record of the previous bit and the previous pattern
	private static byte[] state = new byte[2];

	/**
	 * data must be non-null. readerMode is not passed down: writeByte always receives false, so
	 * writeBit always uses patterns E..H.
	 */
	public static byte[] generateWaveform(byte[] data, double sampleRate, boolean readerMode, int startSilence, int endSilence,
			int modulation) {
		// state is static and shared by every call, so it is reset before each waveform; two calls
		// running at once on different threads would interleave their previous-bit and
		// previous-pattern tracking.
		state[0] = 0;
		state[1] = 0;

		// Buffer size in 44100 Hz frames: 44100 / sampleRate frames per bit, times bits for two
		// sentinel bytes, the silence bytes, the data and one spare byte. Example: sampleRate
		// 44100, 2 silence bytes, 4 data bytes gives 8+8+16+32+8 = 72 frames, 144 bytes.
		int len = (int) (44100 / sampleRate * (8 + 8 + (8 * (startSilence + endSilence)) + (8 * data.length) + 8));
		// Above 10000 Hz two more zero bytes follow the end sentinel, so 16 more bits are reserved
		// here to hold them.
		if (sampleRate > 10000) {
			len = (int) (44100 / sampleRate * (8 + 8 + (8 * (startSilence + endSilence)) + (8 * data.length) + 8 + 8 + 8));
		}
		int index = 0;
		byte[] signalSamples;
		// On this model, 100 bytes of 0x80 lead the waveform, and index starts after them.
		if (Build.MODEL.equalsIgnoreCase("XT910")) { // XT910: prepend 100 bytes of silence
			signalSamples = new byte[(len << 1) + 100];
			for (int i = 0; i < 100; i++) {
				signalSamples[i] = (byte) 0x80;
			}
			if (((sampleRate > 11024) && (sampleRate < 11026)) || ((sampleRate > 14699) && (sampleRate < 14701))
					|| ((sampleRate > 2999) && (sampleRate < 3001) && (modulation != 0))) {
				index += 100;
			} else {
				index += 50; // writeBit counts two-byte frames
			}
		} else {
			signalSamples = new byte[len << 1];
		}

		for (int i = 0; i < startSilence; i++) {
			index = writeByte(signalSamples, index, (byte) 0x00, sampleRate, false, modulation);
		}

		// A 0x01 byte marks the start of data and follows the leading silence, so the receiver can
		// locate the first data bit.
		index = writeByte(signalSamples, index, (byte) 0x01, sampleRate, false, modulation); // start
																								// sentinel

		for (int i = 0; i < data.length; i++) {
			index = writeByte(signalSamples, index, data[i], sampleRate, false, modulation);
		}

		index = writeByte(signalSamples, index, (byte) 0x00, sampleRate, false, modulation); // end
																								// sentinel
		if (sampleRate > 10000) {
			index = writeByte(signalSamples, index, (byte) 0x00, sampleRate, false, modulation);
			index = writeByte(signalSamples, index, (byte) 0x00, sampleRate, false, modulation);
		}

		for (int i = 0; i < endSilence; i++) {
			index = writeByte(signalSamples, index, (byte) 0x00, sampleRate, false, modulation);
		}
		// The 11025, 14700 and modulated 3000 branches write raw byte offsets (index counts
		// bytes), so padding starts at index itself; writeBit counts two-byte frames, so the other
		// branch starts at index << 1.
		if (((sampleRate > 11024) && (sampleRate < 11026)) || ((sampleRate > 14699) && (sampleRate < 14701))
				|| ((sampleRate > 2999) && (sampleRate < 3001) && (modulation != 0))) { // if 11025Hz or
																						// 14700Hz or 3000Hz with
																						// modulation
			for (int i = index; i < signalSamples.length; i++) { // padding
				signalSamples[i] = (byte) 0x80;
			}
		} else {
			for (int i = index << 1; i < signalSamples.length; i++) { // padding
				signalSamples[i] = (byte) 0x80;
			}
		}
		return signalSamples;
	}

	/**
	 * Emits the byte most significant bit first. The encoder is chosen by sampleRate, within a
	 * window of plus or minus 1 Hz around 11025, 14700 or 3000; the 3000 encoder applies only when
	 * modulation is nonzero.
	 */
	private static int writeByte(byte[] signalSamples, int index, byte msg, double sampleRate, boolean readerMode,
			int modulation) {
		int mask = 0x80;

		for (int i = 0; i < 8; i++) {
			// msg is a signed byte, but it is promoted to int with sign extension; mask never
			// exceeds 0x80, so the test still isolates a single bit.
			if ((msg & mask) > 0) { // bit set
				if (((sampleRate > 11024) && (sampleRate < 11026))) { // if 11025Hz
					index = writeShortTone(signalSamples, index, true, modulation);
				} else if (((sampleRate > 14699) && (sampleRate < 14701))) { // if 14700Hz
					index = writeCompactBit(signalSamples, index, true);
				} else if (((sampleRate > 2999) && (sampleRate < 3001)) && (modulation != 0)) { // 3000Hz with modulation
					index = writeTone(signalSamples, index, true, modulation);
				} else {
					index = writeBit(signalSamples, index, true, sampleRate, readerMode);
				}
			} else { // bit not set
				if (((sampleRate > 11024) && (sampleRate < 11026))) { // if 11025Hz
					index = writeShortTone(signalSamples, index, false, modulation);
				} else if (((sampleRate > 14699) && (sampleRate < 14701))) { // if 14700Hz
					index = writeCompactBit(signalSamples, index, false);
				} else if (((sampleRate > 2999) && (sampleRate < 3001)) && (modulation != 0)) { // 3000Hz with modulation
					index = writeTone(signalSamples, index, false, modulation);
				} else {
					index = writeBit(signalSamples, index, false, sampleRate, readerMode);
				}
			}
			mask >>= 1;
		}
		return index;
	}

	/**
	 * Writes one bit in two-byte frames from the current frame index up to the next boundary of
	 * one bit period at sampleRate, expressed in 44100 Hz frames. The first half holds one pattern
	 * and the second half another; readerMode chooses the pattern set.
	 */
	private static int writeBit(byte[] signalSamples, int index, boolean bit, double sampleRate, boolean readerMode) {
		byte[] patternLow = readerMode ? wavePatternA : wavePatternE;
		byte[] patternMidLow = readerMode ? wavePatternB : wavePatternF;
		byte[] patternMidHigh = readerMode ? wavePatternC : wavePatternG;
		byte[] patternHigh = readerMode ? wavePatternD : wavePatternH;
		// Finds the bit period after the one that contains index. Example: sampleRate 22050 and
		// index 0 give f44100 = 1 and endIndex = 2, so each bit takes two frames.
		int f44100 = (int) Math.ceil((index * sampleRate / 44100)) + 1;
		int startIndex = index;
		int endIndex = (int) (f44100 * 44100 / sampleRate);
		// The halving is done in int, so Math.round has no effect; an odd frame count puts the
		// extra frame in the second half.
		int midIndex = Math.round(startIndex + (endIndex - startIndex) / 2);

		for (int i = index; i < midIndex; i++) {
			if (bit) {
				System.arraycopy(patternHigh, 0, signalSamples, i << 1, 2);
			} else {
				System.arraycopy(patternMidLow, 0, signalSamples, i << 1, 2);
			}
		}

		for (int i = midIndex; i < endIndex; i++) {
			if (bit) {
				System.arraycopy(patternMidHigh, 0, signalSamples, i << 1, 2);
			} else {
				System.arraycopy(patternLow, 0, signalSamples, i << 1, 2);
			}
		}
		index = endIndex;
		return index;
	}

	/**
	 * Writes one bit as a 30-byte segment chosen from the previous bit and the previous segment: a
	 * bit equal to the previous one picks A or B, a changed bit picks C or D. The choice also
	 * depends on whether the previous segment was A/D or B/C. A, B, C and D are segments 0..3,
	 * matching state[1].
	 */
	private static int writeTone(byte[] signalSamples, int index, boolean bit, int modulation) {
		if (bit) {
			if (state[0] == 0) { // previous bit = 0
				if (state[1] == 0) { // previous pattern = A
					writePreamble(signalSamples, index, 2, modulation); //write C
					state[1] = 2; // update state to C
				} else if (state[1] == 1) { // previous pattern = B
					writePreamble(signalSamples, index, 3, modulation); //write D
					state[1] = 3; // update state to D
				} else if (state[1] == 2) { // previous pattern = C
					writePreamble(signalSamples, index, 3, modulation); //write D
					state[1] = 3; // update state to D
				} else { // previous pattern = D
					writePreamble(signalSamples, index, 2, modulation); //write C
					state[1] = 2; // update state to C
				}
			} else { // previous bit = 1
				if (state[1] == 0) { // previous pattern = A
					writePreamble(signalSamples, index, 0, modulation); //write A
					state[1] = 0; // update state to A
				} else if (state[1] == 1) { // previous pattern = B
					writePreamble(signalSamples, index, 1, modulation); //write B
					state[1] = 1; // update state to B
				} else if (state[1] == 2) { // previous pattern = C
					writePreamble(signalSamples, index, 1, modulation); //write B
					state[1] = 1; // update state to B
				} else { // previous pattern = D
					writePreamble(signalSamples, index, 0, modulation); //write A
					state[1] = 0; // update state to A
				}
			}
			state[0] = 1; // update state to 1
		} else {
			if (state[0] == 0) { // previous bit = 0
				if (state[1] == 0) { // previous pattern = A
					writePreamble(signalSamples, index, 0, modulation); //write A
					state[1] = 0; // update state to A
				} else if (state[1] == 1) { // previous pattern = B
					writePreamble(signalSamples, index, 1, modulation); //write B
					state[1] = 1; // update state to B
				} else if (state[1] == 2) { // previous pattern = C
					writePreamble(signalSamples, index, 1, modulation); //write B
					state[1] = 1; // update state to B
				} else { // previous pattern = D
					writePreamble(signalSamples, index, 0, modulation); //write A
					state[1] = 0; // update state to A
				}
			} else { // previous bit = 1
				if (state[1] == 0) { // previous pattern = A
					writePreamble(signalSamples, index, 2, modulation); //write C
					state[1] = 2; // update state to C
				} else if (state[1] == 1) { // previous pattern = B
					writePreamble(signalSamples, index, 3, modulation); //write D
					state[1] = 3; // update state to D
				} else if (state[1] == 2) { // previous pattern = C
					writePreamble(signalSamples, index, 3, modulation); //write D
					state[1] = 3; // update state to D
				} else { // previous pattern = D
					writePreamble(signalSamples, index, 2, modulation); //write C
					state[1] = 2; // update state to C
				}
			}
			state[0] = 0; // update state to 0
		}

		// Advances 30 bytes even when writePreamble skipped the write near the buffer end, so
		// later segments are still placed at their expected offsets and are then dropped by the
		// same bounds check.
		index += 30;
		return index;
	}

	/**
	 * Same transition rule as writeTone, but with 8-byte segments for the 11025 Hz rate.
	 */
	private static int writeShortTone(byte[] signalSamples, int index, boolean bit, int modulation) {
		if (bit) {
			if (state[0] == 0) { // previous bit = 0
				if (state[1] == 0) { // previous pattern = A
					writeShortPattern(signalSamples, index, 2, modulation); //write C
					state[1] = 2; // update state to C
				} else if (state[1] == 1) { // previous pattern = B
					writeShortPattern(signalSamples, index, 3, modulation); //write D
					state[1] = 3; // update state to D
				} else if (state[1] == 2) { // previous pattern = C
					writeShortPattern(signalSamples, index, 3, modulation); //write D
					state[1] = 3; // update state to D
				} else { // previous pattern = D
					writeShortPattern(signalSamples, index, 2, modulation); //write C
					state[1] = 2; // update state to C
				}
			} else { // previous bit = 1
				if (state[1] == 0) { // previous pattern = A
					writeShortPattern(signalSamples, index, 0, modulation); //write A
					state[1] = 0; // update state to A
				} else if (state[1] == 1) { // previous pattern = B
					writeShortPattern(signalSamples, index, 1, modulation); //write B
					state[1] = 1; // update state to B
				} else if (state[1] == 2) { // previous pattern = C
					writeShortPattern(signalSamples, index, 1, modulation); //write B
					state[1] = 1; // update state to B
				} else { // previous pattern = D
					writeShortPattern(signalSamples, index, 0, modulation); //write A
					state[1] = 0; // update state to A
				}
			}
			state[0] = 1; // update state to 1
		} else {
			if (state[0] == 0) { // previous bit = 0
				if (state[1] == 0) { // previous pattern = A
					writeShortPattern(signalSamples, index, 0, modulation); //write A
					state[1] = 0; // update state to A
				} else if (state[1] == 1) { // previous pattern = B
					writeShortPattern(signalSamples, index, 1, modulation); //write B
					state[1] = 1; // update state to B
				} else if (state[1] == 2) { // previous pattern = C
					writeShortPattern(signalSamples, index, 1, modulation); //write B
					state[1] = 1; // update state to B
				} else { // previous pattern = D
					writeShortPattern(signalSamples, index, 0, modulation); //write A
					state[1] = 0; // update state to A
				}
			} else { // previous bit = 1
				if (state[1] == 0) { // previous pattern = A
					writeShortPattern(signalSamples, index, 2, modulation); //write C
					state[1] = 2; // update state to C
				} else if (state[1] == 1) { // previous pattern = B
					writeShortPattern(signalSamples, index, 3, modulation); //write D
					state[1] = 3; // update state to D
				} else if (state[1] == 2) { // previous pattern = C
					writeShortPattern(signalSamples, index, 3, modulation); //write D
					state[1] = 3; // update state to D
				} else { // previous pattern = D
					writeShortPattern(signalSamples, index, 2, modulation); //write C
					state[1] = 2; // update state to C
				}
			}
			state[0] = 0; // update state to 0
		}

		// Always advances 8 bytes, whether or not the pattern fitted.
		index += 8;
		return index;
	}

	/**
	 * Same transition rule again, with 6-byte compact patterns for 14700 Hz and no modulation
	 * choice.
	 */
	private static int writeCompactBit(byte[] signalSamples, int index, boolean bit) {
		if (bit) {
			if (state[0] == 0) { // previous bit = 0
				if (state[1] == 0) { // previous pattern = A
					writeCompactPattern(signalSamples, index, 2); //write C
					state[1] = 2; // update state to C
				} else if (state[1] == 1) { // previous pattern = B
					writeCompactPattern(signalSamples, index, 3); //write D
					state[1] = 3; // update state to D
				} else if (state[1] == 2) { // previous pattern = C
					writeCompactPattern(signalSamples, index, 3); //write D
					state[1] = 3; // update state to D
				} else { // previous pattern = D
					writeCompactPattern(signalSamples, index, 2); //write C
					state[1] = 2; // update state to C
				}
			} else { // previous bit = 1
				if (state[1] == 0) { // previous pattern = A
					writeCompactPattern(signalSamples, index, 0); //write A
					state[1] = 0; // update state to A
				} else if (state[1] == 1) { // previous pattern = B
					writeCompactPattern(signalSamples, index, 1); //write B
					state[1] = 1; // update state to B
				} else if (state[1] == 2) { // previous pattern = C
					writeCompactPattern(signalSamples, index, 1); //write B
					state[1] = 1; // update state to B
				} else { // previous pattern = D
					writeCompactPattern(signalSamples, index, 0); //write A
					state[1] = 0; // update state to A
				}
			}
			state[0] = 1; // update state to 1
		} else {
			if (state[0] == 0) { // previous bit = 0
				if (state[1] == 0) { // previous pattern = A
					writeCompactPattern(signalSamples, index, 0); //write A
					state[1] = 0; // update state to A
				} else if (state[1] == 1) { // previous pattern = B
					writeCompactPattern(signalSamples, index, 1); //write B
					state[1] = 1; // update state to B
				} else if (state[1] == 2) { // previous pattern = C
					writeCompactPattern(signalSamples, index, 1); //write B
					state[1] = 1; // update state to B
				} else { // previous pattern = D
					writeCompactPattern(signalSamples, index, 0); //write A
					state[1] = 0; // update state to A
				}
			} else { // previous bit = 1
				if (state[1] == 0) { // previous pattern = A
					writeCompactPattern(signalSamples, index, 2); //write C
					state[1] = 2; // update state to C
				} else if (state[1] == 1) { // previous pattern = B
					writeCompactPattern(signalSamples, index, 3); //write D
					state[1] = 3; // update state to D
				} else if (state[1] == 2) { // previous pattern = C
					writeCompactPattern(signalSamples, index, 3); //write D
					state[1] = 3; // update state to D
				} else { // previous pattern = D
					writeCompactPattern(signalSamples, index, 2); //write C
					state[1] = 2; // update state to C
				}
			}
			state[0] = 0; // update state to 0
		}

		// Always advances 6 bytes, matching the compact pattern length.
		index += 6;
		return index;
	}

	/**
	 * modulation 1 selects the square preamble segments; any other value selects the tone
	 * segments. Each segment is 30 bytes. Nothing is written when fewer than 30 bytes remain, and
	 * then index comes back unchanged.
	 */
	private static int writePreamble(byte[] signalSamples, int index, int segment, int modulation) {
		if (modulation == 1) {
			if ((index + 29) >= signalSamples.length) {
				return index;
			}
			if (segment == 0) { // write pattern A
				for (int i = 0; i < preambleA.length; i++) {
					signalSamples[index + i] = preambleA[i];
				}
			} else if (segment == 1) { // write pattern B
				for (int i = 0; i < preambleB.length; i++) {
					signalSamples[index + i] = preambleB[i];
				}
			} else if (segment == 2) { // write pattern C
				for (int i = 0; i < preambleC.length; i++) {
					signalSamples[index + i] = preambleC[i];
				}
			} else { // write pattern D
				for (int i = 0; i < preambleD.length; i++) {
					signalSamples[index + i] = preambleD[i];
				}
			}
			return index + 30;
		} else {
			if ((index + 29) >= signalSamples.length) {
				return index;
			}
			if (segment == 0) { // write pattern A
				for (int i = 0; i < tonePatternA.length; i++) {
					signalSamples[index + i] = tonePatternA[i];
				}
			} else if (segment == 1) { // write pattern B
				for (int i = 0; i < tonePatternB.length; i++) {
					signalSamples[index + i] = tonePatternB[i];
				}
			} else if (segment == 2) { // write pattern C
				for (int i = 0; i < tonePatternC.length; i++) {
					signalSamples[index + i] = tonePatternC[i];
				}
			} else { // write pattern D
				for (int i = 0; i < tonePatternD.length; i++) {
					signalSamples[index + i] = tonePatternD[i];
				}
			}
			return index + 30;
		}
	}

	/**
	 * Here modulation 0 selects shortPatternA..D and every other value selects shortPatternE..H.
	 * This is the reverse test of writePreamble, where only modulation 1 picks the square
	 * segments.
	 */
	private static int writeShortPattern(byte[] signalSamples, int index, int segment, int modulation) {
		if (modulation == 0) {
			if ((index + 7) >= signalSamples.length) {
				return index;
			}
			if (segment == 0) { // write pattern A
				signalSamples[index] = shortPatternA[0];
				signalSamples[index + 1] = shortPatternA[1];
				signalSamples[index + 2] = shortPatternA[2];
				signalSamples[index + 3] = shortPatternA[3];
				signalSamples[index + 4] = shortPatternA[4];
				signalSamples[index + 5] = shortPatternA[5];
				signalSamples[index + 6] = shortPatternA[6];
				signalSamples[index + 7] = shortPatternA[7];
			} else if (segment == 1) { // write pattern B
				signalSamples[index] = shortPatternB[0];
				signalSamples[index + 1] = shortPatternB[1];
				signalSamples[index + 2] = shortPatternB[2];
				signalSamples[index + 3] = shortPatternB[3];
				signalSamples[index + 4] = shortPatternB[4];
				signalSamples[index + 5] = shortPatternB[5];
				signalSamples[index + 6] = shortPatternB[6];
				signalSamples[index + 7] = shortPatternB[7];
			} else if (segment == 2) { // write pattern C
				signalSamples[index] = shortPatternC[0];
				signalSamples[index + 1] = shortPatternC[1];
				signalSamples[index + 2] = shortPatternC[2];
				signalSamples[index + 3] = shortPatternC[3];
				signalSamples[index + 4] = shortPatternC[4];
				signalSamples[index + 5] = shortPatternC[5];
				signalSamples[index + 6] = shortPatternC[6];
				signalSamples[index + 7] = shortPatternC[7];
			} else { // write pattern D
				signalSamples[index] = shortPatternD[0];
				signalSamples[index + 1] = shortPatternD[1];
				signalSamples[index + 2] = shortPatternD[2];
				signalSamples[index + 3] = shortPatternD[3];
				signalSamples[index + 4] = shortPatternD[4];
				signalSamples[index + 5] = shortPatternD[5];
				signalSamples[index + 6] = shortPatternD[6];
				signalSamples[index + 7] = shortPatternD[7];
			}
			return index + 8;
		} else {
			if ((index + 7) >= signalSamples.length) {
				return index;
			}
			if (segment == 0) { // write pattern A
				signalSamples[index] = shortPatternE[0];
				signalSamples[index + 1] = shortPatternE[1];
				signalSamples[index + 2] = shortPatternE[2];
				signalSamples[index + 3] = shortPatternE[3];
				signalSamples[index + 4] = shortPatternE[4];
				signalSamples[index + 5] = shortPatternE[5];
				signalSamples[index + 6] = shortPatternE[6];
				signalSamples[index + 7] = shortPatternE[7];
			} else if (segment == 1) { // write pattern B
				signalSamples[index] = shortPatternF[0];
				signalSamples[index + 1] = shortPatternF[1];
				signalSamples[index + 2] = shortPatternF[2];
				signalSamples[index + 3] = shortPatternF[3];
				signalSamples[index + 4] = shortPatternF[4];
				signalSamples[index + 5] = shortPatternF[5];
				signalSamples[index + 6] = shortPatternF[6];
				signalSamples[index + 7] = shortPatternF[7];
			} else if (segment == 2) { // write pattern C
				signalSamples[index] = shortPatternG[0];
				signalSamples[index + 1] = shortPatternG[1];
				signalSamples[index + 2] = shortPatternG[2];
				signalSamples[index + 3] = shortPatternG[3];
				signalSamples[index + 4] = shortPatternG[4];
				signalSamples[index + 5] = shortPatternG[5];
				signalSamples[index + 6] = shortPatternG[6];
				signalSamples[index + 7] = shortPatternG[7];
			} else { // write pattern D
				signalSamples[index] = shortPatternH[0];
				signalSamples[index + 1] = shortPatternH[1];
				signalSamples[index + 2] = shortPatternH[2];
				signalSamples[index + 3] = shortPatternH[3];
				signalSamples[index + 4] = shortPatternH[4];
				signalSamples[index + 5] = shortPatternH[5];
				signalSamples[index + 6] = shortPatternH[6];
				signalSamples[index + 7] = shortPatternH[7];
			}
			return index + 8;
		}
	}

	// 14700Hz patterns
	private final static byte[] compactPatternA = { //
			(byte) 0x80, (byte) 0x80, //
			0, 0, //
			(byte) 0xFF, (byte) 0xFF, //
	};

	private final static byte[] compactPatternB = { //
			(byte) 0x80, (byte) 0x80, //
			(byte) 0xFF, (byte) 0xFF, //
			0, 0, //
	};

	private final static byte[] compactPatternC = { //
			(byte) 0x80, (byte) 0x80, //
			0, 0, //
			0, 0, //
	};

	private final static byte[] compactPatternD = { //
			(byte) 0x80, (byte) 0x80, //
			(byte) 0xFF, (byte) 0xFF, //
			(byte) 0xFF, (byte) 0xFF, //
	};

	/**
	 * Skips the write when fewer than 6 bytes remain, so a buffer tail that is too short stays as
	 * padding.
	 */
	private static int writeCompactPattern(byte[] signalSamples, int index, int segment) {
		if ((index + 5) >= signalSamples.length) {
			return index;
		}
		if (segment == 0) { // write pattern A
			signalSamples[index] = compactPatternA[0];
			signalSamples[index + 1] = compactPatternA[1];
			signalSamples[index + 2] = compactPatternA[2];
			signalSamples[index + 3] = compactPatternA[3];
			signalSamples[index + 4] = compactPatternA[4];
			signalSamples[index + 5] = compactPatternA[5];
		} else if (segment == 1) { // write pattern B
			signalSamples[index] = compactPatternB[0];
			signalSamples[index + 1] = compactPatternB[1];
			signalSamples[index + 2] = compactPatternB[2];
			signalSamples[index + 3] = compactPatternB[3];
			signalSamples[index + 4] = compactPatternB[4];
			signalSamples[index + 5] = compactPatternB[5];
		} else if (segment == 2) { // write pattern C
			signalSamples[index] = compactPatternC[0];
			signalSamples[index + 1] = compactPatternC[1];
			signalSamples[index + 2] = compactPatternC[2];
			signalSamples[index + 3] = compactPatternC[3];
			signalSamples[index + 4] = compactPatternC[4];
			signalSamples[index + 5] = compactPatternC[5];
		} else { // write pattern D
			signalSamples[index] = compactPatternD[0];
			signalSamples[index + 1] = compactPatternD[1];
			signalSamples[index + 2] = compactPatternD[2];
			signalSamples[index + 3] = compactPatternD[3];
			signalSamples[index + 4] = compactPatternD[4];
			signalSamples[index + 5] = compactPatternD[5];
		}
		return index + 6;
	}
}
