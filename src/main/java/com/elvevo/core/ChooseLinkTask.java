/*
 * Runs once on the calling thread and reads only whether a wired headset is on, from the audio
 * service of gardazo.context. On the audio path it logs through terminal, sets the AUDIO mode and
 * type, then opens audio. Otherwise all work passes to connectBluetooth.
 */
package com.elvevo.core;

import android.content.Context;
import android.media.AudioManager;

import com.gardazo.xpos.QPOSService;
import com.elvevo.core.common.contracts.TerminalConnector;

/**
 * Picks the link: wired headset means audio reader, otherwise Bluetooth.
 */
class ChooseLinkTask implements Runnable {
	final TerminalConnector terminal;
	private final Gardazo gardazo;

	ChooseLinkTask(Gardazo gardazo, TerminalConnector terminal) {
		this.gardazo = gardazo;
		this.terminal = terminal;
	}

	@Override
	public void run() {
		// Headset detection relies on AudioManager from the Gardazo context.
		AudioManager audio = (AudioManager)
				gardazo.context.getSystemService(
						Context.AUDIO_SERVICE);

		if (audio.isWiredHeadsetOn()) {
			terminal.log(
					Gardazo.LOG +
							"Connecting to Audio"
			);

			// Mode and POS type are set through connectWithModeOf before openAudio, so the controller is
			// configured first.
			Gardazo.connectWithModeOf(gardazo,
					QPOSService
							.CommunicationMode.AUDIO,
					Gardazo.POS_TYPE.AUDIO);

			gardazo.posController.openAudio();
		} else {
			// This path makes no log entry and no mode change here.
			gardazo.connectBluetooth();
		}
	}
}
