/*
 * Holds six audio-link values in one mutable object and converts them to and from a twelve-digit
 * hex string, with one byte per field in declaration order. The string constructor checks every
 * enum byte before it assigns anything, so a settings string is applied whole or not at all.
 * toSettingsHex writes the same six bytes back. CommandBuilder reads the edge, lead-in and power
 * mode when it shapes a command signal, and createDecoder passes the key mode and app ID on.
 */
package com.bbpos.cswiper;

import com.bbpos.bbdevice001.BytesToText;

/**
 * Settings of the audio link to the swiper: the volume offset, polarity, lead-in and level of the
 * command signal the phone plays, and the filter and flags of the decoder for the reader's reply.
 * As a settings string they are six hex bytes in that order (the string auto-config reports).
 */
final class AudioLinkLayerSettings {

	enum PowerMode { NORMAL, REDUCED }

	/** RISING plays the command as built; FALLING plays it inverted. */
	enum SignalEdge { RISING, FALLING }

	/** Bit rate of the link in both directions, bits per second. */
	static final int BIT_RATE = 2000;

	/**
	 * Stored from a signed byte, so a settings byte of FF gives -1 and 7F gives 127. toSettingsHex
	 * casts it back, so values outside -128..127 do not survive the round trip.
	 */
	private int volumeOffset = 0;
	private SignalEdge signalEdge = SignalEdge.RISING;
	/** Lead-in bytes of zeros played before a command's start byte. */
	private int bits = 1;
	private KeyScheme.KeyMode keyMode = KeyScheme.KeyMode.NORMAL;
	private int keySchemeAppID = 0;
	private PowerMode powerMode = PowerMode.NORMAL;

	AudioLinkLayerSettings() {
	}

	/** A string that is not six hex bytes with valid values leaves the defaults. */
	AudioLinkLayerSettings(String settingsHex) {
		byte[] b = hexToBytes(settingsHex);
		// Each enum byte is masked to 0..255 before the bound test, so a byte such as 80 is
		// rejected rather than read as a negative index. Past this test the unmasked indexes below
		// are known to be in range.
		if (b.length != 6 || (b[1] & 0xFF) >= SignalEdge.values().length || (b[3] & 0xFF) >= KeyScheme.KeyMode.values().length
				|| (b[5] & 0xFF) >= PowerMode.values().length) {
			return;
		}
		volumeOffset = b[0];
		signalEdge = SignalEdge.values()[b[1]];
		bits = b[2] & 0xFF;
		keyMode = KeyScheme.KeyMode.values()[b[3]];
		keySchemeAppID = b[4] & 0xFF;
		powerMode = PowerMode.values()[b[5]];
	}

	final String toSettingsHex() {
		return toHexString(new byte[] { (byte) volumeOffset, (byte) signalEdge.ordinal(), (byte) bits, (byte) keyMode.ordinal(),
				(byte) keySchemeAppID, (byte) powerMode.ordinal() });
	}

	/** A decoder for the reader's reply, ending a frame on silence. */
	final KeyScheme createDecoder(Marker[] markers) {
		// The key mode and app ID are read at this call, so later setter calls do not reach a
		// decoder that was already created.
		return new KeyScheme(KeyScheme.StopReason.SILENCE, BIT_RATE, 44100, keyMode, markers, keySchemeAppID);
	}

	final int getVolumeOffset() { return volumeOffset; }
	final void setVolumeOffset(int volumeOffset) { this.volumeOffset = volumeOffset; }
	final SignalEdge getSignalEdge() { return signalEdge; }
	final void setSignalEdge(SignalEdge signalEdge) { this.signalEdge = signalEdge; }
	final int getBits() { return bits; }
	final void setBits(int bits) { this.bits = bits; }
	final KeyScheme.KeyMode getKeyMode() { return keyMode; }
	final void setKeyMode(KeyScheme.KeyMode keyMode) { this.keyMode = keyMode; }
	final int getKeySchemeAppID() { return keySchemeAppID; }
	final void setKeySchemeAppID(int keySchemeAppID) { this.keySchemeAppID = keySchemeAppID; }
	final PowerMode getPowerMode() { return powerMode; }
	final void setPowerMode(PowerMode powerMode) { this.powerMode = powerMode; }

	/** Odd-length or non-hex input gives an empty array. */
	static byte[] hexToBytes(String hex) {
		// Null also gives an empty array. Each pair of characters becomes one byte, high digit
		// first, and Character.digit accepts either case, so "1aF0" gives 1A F0.
		if (hex == null || hex.length() % 2 != 0) {
			return new byte[0];
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return new byte[0];
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	static String toHexString(byte[] bytes) {
		return BytesToText.toText(bytes);
	}
}
