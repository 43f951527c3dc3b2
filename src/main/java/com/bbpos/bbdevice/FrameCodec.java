/*
 * Builds the controller's command frames in two forms. toPayload and encodePayload assemble the
 * byte frame and end it with a checksum through withChecksum, and toBytes and encodeFrame pass
 * that same frame to toWaveform for the audio path. All methods are static and keep no state, so
 * they can be called in any order.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.AudioSignalEncoder;

import java.io.ByteArrayOutputStream;

/**
 * Frame layout of the controller's own packets, the same as the codec's audio frames: a short
 * packet is 0xF1, type, sub code, checksum; a long one is type, sub code, two-byte big-endian
 * length, payload, checksum. The payload forms go out over Bluetooth as they are; the byte forms
 * are the audio waveform of the same frame.
 */
final class FrameCodec {

	private FrameCodec() {
	}

	protected static byte[] toPayload(byte typeCode, byte subCode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((byte) 0xF1);
		out.write(typeCode);
		out.write(subCode);
		return withChecksum(out);
	}

	protected static byte[] encodePayload(byte typeCode, byte subCode, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(typeCode);
		out.write(subCode);
		// The length goes high byte first. A null payload gives length 0000 and no body, so null
		// and an empty array yield the same frame.
		out.write(payload == null ? 0 : (byte) (payload.length >> 8));
		out.write(payload == null ? 0 : (byte) payload.length);
		if (payload != null) {
			out.write(payload, 0, payload.length);
		}
		return withChecksum(out);
	}

	protected static byte[] toBytes(byte typeCode, byte subCode) {
		return toWaveform(toPayload(typeCode, subCode));
	}

	protected static byte[] encodeFrame(byte typeCode, byte subCode, byte[] payload) {
		return toWaveform(encodePayload(typeCode, subCode, payload));
	}

	private static byte[] withChecksum(ByteArrayOutputStream out) {
		// The checksum covers every byte written so far, including the 0xF1 marker or the length
		// bytes, and is appended last.
		byte[] body = out.toByteArray();
		out.write(Checksums.checksum(body));
		return out.toByteArray();
	}

	private static byte[] toWaveform(byte[] frame) {
		return AudioSignalEncoder.generateWaveform(frame, 44100.0, false, 2, 2, 0);
	}
}
