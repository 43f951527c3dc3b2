/*
 * Each send turns the frame bytes into 8-bit stereo samples, raises the music volume once, creates
 * the AudioTrack on first use and queues the samples for playback; clearPending and close undo
 * that state. savedVolume doubles as a flag: -1 means the volume is untouched, and any other value
 * is the level to restore. All entry points are synchronized, so a send, a clear and a close never
 * interleave.
 */
package com.bbpos.bbdevice001;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The audio-jack writer: each frame is encoded into tone samples (AudioSignalEncoder) at the
 * sample rate and 11025 Hz pattern set (gainIndex) the calibration chose and played on the music stream, with the volume raised to
 * the maximum while the reader is driven.
 */
class AudioTrackSignalSender extends DataSender {

	private final AudioManager audioManager;
	private AudioTrack track;
	private int savedVolume = -1;

	protected AudioTrackSignalSender(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	@Override
	protected synchronized void send(byte[] bytes) {
		byte[] samples = AudioSignalEncoder.generateWaveform(bytes, AudioCalibrator.sampleRate, false, 2, 2, AudioCalibrator.gainIndex);
		boostVolume();
		if (track == null) {
			// Created on the first send only and reused after that; the buffer holds at least one
			// whole frame's samples, or the platform minimum if that is larger.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
					Math.max(samples.length, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT)),
					AudioTrack.MODE_STREAM);
		}
		track.play();
		track.write(samples, 0, samples.length);
	}

	/**
	 * Drops what is queued and not yet played.
	 */
	protected synchronized void clearPending() {
		if (track != null) {
			// AudioTrack.flush discards queued data only while the track is paused or stopped, so
			// the pause comes first; the next send calls play again.
			track.pause();
			track.flush();
		}
	}

	private void boostVolume() {
		// The level is saved only on the first boost, while savedVolume is still -1, so a later
		// restore returns to the level from before the first send, not to the maximum.
		if (audioManager != null && savedVolume < 0) {
			savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
	}

	/**
	 * Puts the music volume back to what it was before the reader was driven.
	 */
	protected synchronized void resetVolumeBoost() {
		if (audioManager != null && savedVolume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			// Back to -1 so that the next send saves the current level again.
			savedVolume = -1;
		}
	}

	@Override
	protected synchronized void close() {
		if (track != null) {
			track.release();
			track = null;
		}
		resetVolumeBoost();
	}
}
