/*
 * Records mono 16-bit PCM audio at 44100 Hz on a worker thread. Each sample goes to a swipe
 * decoder, and decoded packets are reported to the listener. Between startCapture and stopCapture
 * the raw bytes are also kept. start builds the AudioRecord under a lock shared by all instances.
 * stop clears the volatile flag, joins the worker, then stops and releases the recorder.
 */
package com.bbpos.bbdevice001;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

class AudioRecorder extends StartStopTask {

	private static final int bufferSize;
	/**
	 * Static, so a start in one instance waits while another instance is inside start or stop.
	 */
	private static final Object lock = new Object();
	private DataListener listener;
	private Thread worker;
	private AudioRecord recorder;
	protected volatile boolean recording = false;
	private boolean capturing = false;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private SwipeDecoder decoder;
	protected boolean enabled = false;

	static {
		int sampleRate = 44100;
		int channelIn = AudioFormat.CHANNEL_IN_MONO;
		int format = AudioFormat.ENCODING_PCM_16BIT;
		// Computed once for all instances, at 50 times the platform minimum for this format.
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelIn, format) * 50;
	}

	protected AudioRecorder(DataListener listener) {
		this.listener = listener;
		resetDecoder();
	}

	protected void resetDecoder() {
		SwipeDecoder.StopMode stop = SwipeDecoder.StopMode.SILENCE;
		decoder = new SwipeDecoder(stop, AudioCalibrator.frameSize, 44100, AudioCalibrator.encodingMode, null, AudioCalibrator.encodingFlag);
	}

	@Override
	protected void start() {
		// Checked outside the lock, so a second start returns early while the flag is set.
		if (recording) {
			return;
		}

		synchronized (lock) {
			recording = true;

			// stop the recorder, if any
			try {
				if (recorder != null) {
					recorder.stop();
				}
			} catch (Exception e) {
			}

			// start the recorder
			int aSrc = AudioCalibrator.variantIndex;
			int sampleRate = 44100;
			int channelIn = AudioFormat.CHANNEL_IN_MONO;
			int format = AudioFormat.ENCODING_PCM_16BIT;
			recorder = new AudioRecord(aSrc, sampleRate, channelIn, format, bufferSize);
			{
				// An uninitialized recorder gets a 200 ms wait, then another 1000 ms.
				// startRecording is tried either way, and if it throws, the flag is reset, the
				// recorder released and the exception rethrown.
				if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				try {
					recorder.startRecording();
				} catch (RuntimeException e) {
					recording = false;
					recorder.release();
					recorder = null;
					throw e;
				}
			}
		}

		worker = new Thread(new Runnable() {

			@Override
			public void run() {
				byte[] data = new byte[1024 * 4];
				int read = 0;
				// 26460 bytes are 13230 samples, and 13230 / 44100 = 0.3 s. The chunk that brings
				// the counter to zero or below is also discarded whole.
				int ignoreFrames = 26460; // bytes to skip at the start, about 0.3 sec of samples

				while (recording) {
					read = recorder.read(data, 0, data.length);
					if (ignoreFrames > 0) {
						ignoreFrames -= read;
						continue;
					}
					if (read <= 0) {
						continue;
					}
					// capture interest
					if (capturing) {
						buffer.write(data, 0, read);
					}
					// decode the frames
					for (int i = 0; i < read - 1; i += 2) {
						// Little-endian: bytes 0x34, 0x12 give 0x1234. The bound read - 1 skips a
						// trailing odd byte.
						short t = (short) ((data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8));
						short[] sample = null;
						// Per sample, a completed packet fires onPacketStart and then onData.
						// hasData triggers onPacketEnd.
						if (decoder.processSample(t)) {
							listener.onPacketStart();
							byte[] bytes = decoder.getBytes();
							listener.onData(bytes);
						}

						if (decoder.hasData()) {
							listener.onPacketEnd();
						}
					}
				}
			}
		});
		worker.start();

	}

	@Override
	protected void stop() {
		synchronized (lock) {
			// signal thread stop
			recording = false;

			// wait for worker to finish up
			if (worker != null) {
				try {
					// Joined before the recorder is stopped, so the worker has finished reading
					// it.
					worker.join();
				} catch (InterruptedException e) {
				}
			}

			// stop recorder
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (Exception e) {
				}
				// After releasing, it pauses 500 ms while still holding the lock, so a start
				// waiting on the lock is delayed too.
				recorder.release();
				recorder = null;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void startCapture() {
		buffer.reset();
		capturing = true;
	}

	protected short[] stopCapture() {
		capturing = false;
		byte[] bytes = buffer.toByteArray();
		buffer.reset();
		// Rebuilds samples from the captured bytes in the same little-endian order used by the
		// worker.
		short[] shorts = new short[bytes.length / 2];
		for (int i = 0; i < bytes.length; i += 2) {
			shorts[i / 2] = (short) ((bytes[i] & 0xFF) | ((bytes[i + 1] & 0xFF) << 8));
		}
		return shorts;
	}

}
