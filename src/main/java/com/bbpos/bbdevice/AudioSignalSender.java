/*
 * Plays packets as 8-bit stereo PCM at 44100 Hz on a single AudioTrack. Only one packet may be
 * outstanding until handleAck or clearPending frees the slot, and every entry point synchronizes
 * on the sender.
 */
package com.bbpos.bbdevice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Sends the controller's own packets over the audio jack: each packet's waveform (toBytes) is
 * played on one AudioTrack, one packet in flight until its acknowledgement.
 */
final class AudioSignalSender {

	private AudioTrack track;
	private PacketData lastPacket;

	protected synchronized boolean sendPacket(PacketData packet) {
		if (lastPacket != null) {
			// A second send while one is pending is refused, not queued.
			return false;
		}
		lastPacket = packet;
		play(packet.toBytes());
		return true;
	}

	/**
	 * Plays the last packet again when it carries the code the device asks for.
	 */
	protected synchronized void resendLast(byte commandCode) {
		if (lastPacket != null && lastPacket.getCommandCode() == commandCode) {
			play(lastPacket.toBytes());
		}
	}

	protected synchronized byte getLastCommandCode() {
		// -1 stands for no pending packet.
		return lastPacket == null ? (byte) -1 : lastPacket.getCommandCode();
	}

	protected synchronized void handleAck(CommandRequest response) {
		// The acknowledgement is matched by command code only.
		if (lastPacket != null && lastPacket.getCommandCode() == response.getCommandCode()) {
			lastPacket = null;
		}
	}

	protected synchronized void clearPending() {
		lastPacket = null;
	}

	private void play(byte[] samples) {
		if (track == null) {
			// The track is built on the first play and reused; its buffer is at least the size of
			// the first packet played.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT,
					Math.max(samples.length, AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT)),
					AudioTrack.MODE_STREAM);
		}
		track.play();
		track.write(samples, 0, samples.length);
	}
}
