/*
 * Captures 44.1 kHz mono 16-bit PCM from the microphone and feeds each sample to a SignalDecoder,
 * reporting detected data and transmission ends to the owning CommLink. start2 opens the
 * AudioRecord and launches a reader thread that runs until stop clears the running flag. The
 * thread then joins, and the recorder is released. beginCapture and endCapture can run alongside
 * decoding to copy the raw audio into a byte buffer and return it as samples.
 */
package com.bbpos.bbdevice001;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioRecorder extends Poller {
	
	protected volatile boolean running = false;
	private boolean recording = false;
	
	private static final Object lock = new Object();
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	private AudioRecord recorder;
	protected boolean enabled = false;
	private CommLink link;
	private Thread thread;
	private SignalDecoder detector;
	
	/**
	 * Fifty times the platform minimum buffer for this format, so the recorder has room to hold
	 * audio while the reader thread is busy decoding.
	 */
	private static final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
	
	protected AudioRecorder(CommLink link) {
		this.link = link;
		resetDetector();
	}
	
	/**
	 * Replaces the decoder with a fresh one built from the DeviceSession defaults, discarding any
	 * partly decoded state; the constructor calls it so a decoder always exists before start2.
	 */
	protected final void resetDetector() {
		detector = new SignalDecoder(SignalDecoder.StopReason.SILENCE,
				DeviceSession.defaultPattern,
				44100,
				DeviceSession.defaultMode,
				null,
				DeviceSession.defaultFlags);
	}

	@Override
	protected final void start2() {
		if (running) {
			return;
		}
		// The lock is static, so starting and stopping are serialized across every AudioRecorder
		// instance.
		synchronized (lock) {
			running = true;
			try {
				if (recorder != null) {
					recorder.stop();
				}
			} catch (Exception ex) {}
			recorder = new AudioRecord(DeviceSession.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// Waits up to 1.2 s in total for the recorder to initialize; startRecording below
			// still runs if it never does, and its RuntimeException resets the state and is
			// rethrown.
			if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
				try {
					Thread.sleep(200L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				recorder.startRecording();
			} catch (RuntimeException e) {
				running = false;
				recorder.release();
				recorder = null;
				throw e;
			}
		}
		
		thread = new Thread(new Runnable() {
			
			@Override
			public final void run() {
				byte[] buffer = new byte[4096];
				// Discard the first 0.3 s of 16-bit mono audio after recording starts
				int skip = 26460;
				while (running) {
					int bytesRead = recorder.read(buffer, 0, buffer.length);
					if (skip > 0) {
						skip -= bytesRead;
					} else {
						if (bytesRead > 0) {
							if (recording) {
								AudioRecorder.this.buffer.write(buffer, 0, bytesRead);
							}
							// Pairs little-endian bytes into signed samples, so 0x34 then 0x12
							// gives 0x1234; an odd trailing byte is ignored.
							for (int i = 0; i < bytesRead - 1; i += 2) {
								short sample = (short) (buffer[i] & 0xff | (buffer[i + 1] & 0xff) << 8);
								if (AudioRecorder.this.detector.processSample(sample)) {
									AudioRecorder.this.link.onPreambleDetected();
									byte[] decodedBytes = AudioRecorder.this.detector.getDecodedBytes();
									AudioRecorder.this.link.onDataReceived(decodedBytes);
								}
								// Checked after every sample, so onTransmissionEnd is reported on
								// each sample for which the decoder reports completion.
								if (AudioRecorder.this.detector.isComplete()) {
									AudioRecorder.this.link.onTransmissionEnd();
								}
							}
						}
					}
				}
			}
		});
		thread.start();
	}

	@Override
	protected final void stop() {
		// Joins the reader thread before releasing the recorder, so the thread never reads from a
		// released AudioRecord; the 500 ms pause follows the release.
		synchronized (lock) {
			running = false;
			if (thread != null) {
				try {
					thread.join();
				} catch (InterruptedException e) {}
			}
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (Exception e) {}
				recorder.release();
				recorder = null;
				
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Clears earlier audio first, so each capture holds only bytes read after this call.
	 */
	protected final void beginCapture() {
		buffer.reset();
		recording = true;
	}
	
	/**
	 * Converts the captured bytes to little-endian samples and empties the buffer; for example, 5
	 * captured bytes give 2 samples and the last byte is dropped.
	 */
	protected final short[] endCapture() {
		recording = false;
		byte[] byteArray = buffer.toByteArray();
		buffer.reset();
		short[] result = new short[byteArray.length / 2];
		for (int i = 0; i < byteArray.length - 1; i += 2) {
			result[i / 2] = (short) (byteArray[i] & 0xff | (byteArray[i + 1] & 0xff) << 8);
		}
		return result;
	}
}
