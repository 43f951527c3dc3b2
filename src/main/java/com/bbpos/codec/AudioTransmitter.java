/*
 * A single in-flight slot, current, guarded by the object lock, decides whether a new command may
 * go out. The slot is freed by handleResponse, clearCurrentCommand, stopAudioOutput or the timer
 * thread started for each command. Frames play only once startAudioOutput has built the track;
 * until then play drops them. toggleVolumeBoost and resetVolumeBoost form a pair that keeps the
 * user's level across repeated boosts.
 */
package com.bbpos.codec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The audio jack's sending side: plays each frame's samples (FrameEncoder's waveform, 8-bit
 * stereo at 44.1 kHz) on one AudioTrack and keeps the command in flight until its reply.
 */
final class AudioTransmitter {

	/** How long a command waits for its reply, in ms. */
	private static final long RESPONSE_TIMEOUT = 3000;

	private final EmvSwipeController controller;
	private final AudioManager audioManager;
	private AudioTrack track;
	/**
	 * The command awaiting its reply; null means the slot is free. The timer compares by identity,
	 * so a resend of the same object counts as the same command.
	 */
	private Message current;
	private boolean waitingResponse;
	/**
	 * -1 means no level is saved; any other value is the volume to restore.
	 */
	private int savedVolume = -1;
	/** The session command sent last, by this or an earlier transmitter: the one a session waiter waits for. */
	private static volatile Command lastSession;

	protected AudioTransmitter(EmvSwipeController controller, Context context) {
		this.controller = controller;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Sends a command unless another is still in flight; false when the transmitter is occupied.
	 * A command still in flight RESPONSE_TIMEOUT ms later has had no reply: it is dropped, and
	 * a running auto-config takes that exchange as failed, anyone else gets COMM_ERROR (which also
	 * wakes a thread waiting for the session). A session command still without a session then
	 * wakes its waiter in any case, unless a later session command has gone out: its waiter waits
	 * for that one's reply.
	 */
	protected synchronized boolean startTimeout(final Command command) {
		if (current != null) {
			return false;
		}
		current = command;
		// Code 80 is 0x50, the session command. It is kept in the static field, so a transmitter
		// created later still sees it.
		if (command.getCode() == 80) {
			lastSession = command;
		}
		waitingResponse = false;
		play(command);
		// One timer thread is started per accepted command. Nothing keeps a handle to it, so it
		// always sleeps the full time and then checks whether its command is still in the slot.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(RESPONSE_TIMEOUT);
				} catch (InterruptedException e) {
					return;
				}
				boolean unanswered;
				synchronized (AudioTransmitter.this) {
					// Identity check: if a reply, a clear or a newer command has changed the slot,
					// this command is treated as answered. Only the session check below still
					// applies.
					unanswered = current == command;
					if (unanswered) {
						current = null;
						waitingResponse = false;
					}
				}
				// The error callback runs after the lock is released, so the controller can call
				// back into this transmitter without blocking.
				if (unanswered && !ControllerConfig.enabled) {
					controller.onError(EmvDefinitions.ErrorState.COMM_ERROR, "");
					return;
				}
				if (unanswered) {
					ControllerConfig.signalWaiters(false);
				}
				// A session command that brought no session (unanswered, or dropped when the
				// reader was pulled out) releases the thread waiting for it; after a later session
				// command (the reader plugged back, a new controller) the waiter is that one's.
				if (command.getCode() == 80 && command == lastSession && EmvSwipeController.sessionKey == null) {
					// notify wakes one thread waiting on the static lock object, so the waiter
					// does not need this transmitter instance.
					synchronized (EmvSwipeController.responseLock) {
						EmvSwipeController.responseLock.notify();
					}
				}
			}
		}).start();
		return true;
	}

	/**
	 * Sends a short frame (acknowledgement, abort) without taking the in-flight slot.
	 */
	protected synchronized void enqueue(Message message) {
		play(message);
	}

	protected synchronized void resendCurrent() {
		if (current != null) {
			play(current);
		}
	}

	/**
	 * A status reply to the command in flight ends it.
	 */
	protected synchronized void handleResponse(StatusMessage response) {
		// A status with a different code leaves the slot as it is, so a late reply to an older
		// command cannot end the current one.
		if (current != null && current.getCode() == response.getCode()) {
			current = null;
			waitingResponse = false;
		}
	}

	protected synchronized byte getCurrentCode() {
		return current == null ? -1 : current.getCode();
	}

	protected synchronized void clearCurrentCommand() {
		current = null;
		waitingResponse = false;
	}

	protected synchronized void markWaitingResponse() {
		waitingResponse = true;
	}

	protected synchronized void startAudioOutput() {
		if (track == null) {
			// The buffer is four times the platform minimum. The track is created once and reused
			// by later starts until stopAudioOutput releases it.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
					AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT) * 4,
					AudioTrack.MODE_STREAM);
		}
		track.play();
	}

	protected synchronized void stopAudioOutput() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
		// Stopping output also frees the in-flight slot, so the pending timer finds nothing to
		// time out.
		current = null;
	}

	protected synchronized void resetAudioTrack() {
		// Only rebuilds a track that already exists, so calling this before startAudioOutput
		// leaves output off.
		if (track != null) {
			track.stop();
			track.release();
			track = null;
			startAudioOutput();
		}
	}

	/**
	 * Raises the music stream to full volume for sending, remembering the user's level once.
	 */
	protected void toggleVolumeBoost() {
		if (audioManager == null) {
			return;
		}
		// Only the first boost saves the level. Repeated boosts without a reset keep the original
		// value, not the boosted one.
		if (savedVolume < 0) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	/**
	 * Puts back the level toggleVolumeBoost found.
	 */
	protected void resetVolumeBoost() {
		if (audioManager != null && savedVolume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			// Set back to -1 so the next boost saves a fresh level.
			savedVolume = -1;
		}
	}

	private void play(Message message) {
		// Without a track the frame is dropped silently, yet startTimeout still takes the slot and
		// starts the timer.
		if (track == null) {
			return;
		}
		byte[] samples = message.toBytes();
		// In streaming mode the write blocks until the samples are queued. Every caller holds the
		// object lock, so two frames never interleave.
		track.write(samples, 0, samples.length);
	}
}
