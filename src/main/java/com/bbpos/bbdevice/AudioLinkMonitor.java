package com.bbpos.bbdevice;

import android.content.Context;
import android.media.AudioManager;

/**
 * Whether a reader sits in the audio jack, as the wired-headset route tells it.
 */
final class AudioLinkMonitor {

	private final AudioManager audioManager;

	protected AudioLinkMonitor(Context context) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	protected boolean isDevicePresent() {
		return audioManager != null && audioManager.isWiredHeadsetOn();
	}

	protected boolean isDeviceDetected() {
		return isDevicePresent();
	}

	protected boolean isDeviceConnected() {
		return isDevicePresent();
	}

	/**
	 * Checked before a command goes out over the jack.
	 */
	protected boolean isReadyToSend() {
		return isDevicePresent();
	}
}
