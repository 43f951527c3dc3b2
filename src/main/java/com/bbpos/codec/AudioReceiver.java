/*
 * A recording thread reads blocks of 1024 samples and passes each sample to receive. Under the
 * object lock, receive appends the sample to the capture buffer and steps the decoder. A finished
 * frame is checked and dispatched after the lock is released, so controller callbacks never run
 * while it is held. The decoder takes its settings only when initDecoder builds it, so a settings
 * change needs another initDecoder call before it takes effect. beginCapture and endCapture must
 * bracket a capture.
 */
package com.bbpos.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * The audio jack's receiving side: records 16-bit mono at 44.1 kHz from the audio source
 * auto-config settles (ControllerConfig.audioSource: 1 microphone, 6 voice recognition), runs each sample through
 * the swipe decoder with ControllerConfig's settings and hands each whole frame to the controller
 * (status frames start with 0xF1: code, sub code; others: code, sub code, length, payload, all
 * closed by their checksum). Auto-config can capture the raw samples in between.
 */
final class AudioReceiver {

	private static final int SAMPLE_RATE = 44100;

	private final EmvSwipeController controller;
	private SwipeAudioDecoder decoder;
	private AudioRecord record;
	private Thread thread;
	private volatile boolean recording;
	/**
	 * captured, capturedLength and capturing are read and written only under the object lock.
	 */
	private short[] captured;
	private int capturedLength;
	private boolean capturing;

	/** Frames that failed their checksum since the last command. */
	protected int errorCount;
	/** Set when a frame arrives broken; auto-config reads and clears it around each exchange. */
	protected boolean deviceErrorSeen;

	protected AudioReceiver(EmvSwipeController controller) {
		this.controller = controller;
		initDecoder();
	}

	protected synchronized void initDecoder() {
		// A null filter mode in the settings falls back to NORMAL and never reaches the decoder.
		SwipeAudioDecoder.FilterMode mode = ControllerConfig.filterMode == null ? SwipeAudioDecoder.FilterMode.NORMAL : ControllerConfig.filterMode;
		decoder = new SwipeAudioDecoder(SwipeAudioDecoder.EndCondition.SILENCE, ControllerConfig.baudRate, SAMPLE_RATE, mode, null, ControllerConfig.decoderFlags);
	}

	protected synchronized void startRecording() {
		// A second start while recording is ignored, so at most one reader thread and one recorder
		// exist at a time.
		if (recording) {
			return;
		}
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is at least 4096 bytes. This also lifts the negative error codes
		// getMinBufferSize can return.
		record = new AudioRecord(ControllerConfig.audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096));
		// On failure the recorder is released before the exception is thrown, and recording stays
		// false, so a later call can try again.
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			record = null;
			throw new IllegalStateException("recorder not initialized");
		}
		record.startRecording();
		recording = true;
		// The thread keeps its own reference, so stopRecording setting the field to null does not
		// affect the running loop.
		final AudioRecord source = record;
		thread = new Thread(new Runnable() {
			public void run() {
				short[] buffer = new short[1024];
				// The volatile flag is checked once per block, so one more read can happen after
				// stopRecording. A read on a stopped or released recorder returns a negative
				// count, and the for loop then does nothing.
				while (recording) {
					int n = source.read(buffer, 0, buffer.length);
					for (int i = 0; i < n; i++) {
						receive(buffer[i]);
					}
				}
			}
		});
		thread.start();
	}

	protected synchronized void stopRecording() {
		// The flag is cleared before the recorder is stopped, so the reader thread leaves its
		// loop. Nothing here waits for the thread to end.
		recording = false;
		if (record != null) {
			record.stop();
			record.release();
			record = null;
		}
	}

	protected boolean isRecording() {
		return recording;
	}

	protected synchronized void beginCapture() {
		// Starts with room for one second of samples; receive doubles the array whenever it fills.
		captured = new short[SAMPLE_RATE];
		capturedLength = 0;
		capturing = true;
	}

	protected synchronized short[] endCapture() {
		capturing = false;
		// The result is trimmed to the samples actually taken. The buffer reference is dropped so
		// its memory can be reclaimed.
		short[] out = new short[capturedLength];
		if (captured != null) {
			System.arraycopy(captured, 0, out, 0, capturedLength);
		}
		captured = null;
		return out;
	}

	private void receive(short sample) {
		byte[] frame = null;
		synchronized (this) {
			if (capturing) {
				// Doubling keeps appends cheap on average, for example 44100, then 88200, then
				// 176400 slots.
				if (capturedLength == captured.length) {
					short[] grown = new short[captured.length * 2];
					System.arraycopy(captured, 0, grown, 0, capturedLength);
					captured = grown;
				}
				captured[capturedLength++] = sample;
			}
			// The decoder is stepped under the same lock initDecoder takes, so a decoder swap
			// never happens in the middle of a sample.
			if (decoder.processSample(sample)) {
				frame = decoder.getData();
			}
		}
		// Empty frames and frames whose first byte is 'N' are never dispatched.
		if (frame != null && frame.length > 0 && frame[0] != 'N') {
			dispatch(frame);
		}
	}

	private void dispatch(byte[] frame) {
		// The last byte is the checksum, and the body is every byte before it, which is what the
		// checksum is computed over.
		byte[] body = new byte[frame.length - 1];
		System.arraycopy(frame, 0, body, 0, body.length);
		// A body shorter than 3 bytes cannot hold a code, a sub code and one more byte. It is
		// counted as an error, the same way a bad checksum is.
		if (body.length < 3 || com.bbpos.bbdevice001.Checksum.compute(body) != frame[frame.length - 1]) {
			errorCount++;
			deviceErrorSeen = true;
			return;
		}
		// Status frames carry the code and sub code in bytes 1 and 2. For example, F1 50 F0 plus
		// the checksum gives a status with code 0x50 and sub code 0xF0.
		if (body[0] == (byte) 0xF1) {
			controller.handleResponse(new StatusMessage(body[1], body[2]));
			return;
		}
		if (body.length < 4) {
			errorCount++;
			deviceErrorSeen = true;
			return;
		}
		// The declared big-endian length is clipped to the bytes present. For example, body 01 02
		// 00 05 AA BB declares 5 but yields a 2-byte payload. Bytes beyond a shorter declared
		// length are ignored.
		int length = Math.min(((body[2] & 0xFF) << 8) | (body[3] & 0xFF), body.length - 4);
		byte[] payload = new byte[length];
		System.arraycopy(body, 4, payload, 0, length);
		controller.dispatchCommand(new Command(body[0], body[1], payload));
	}
}
