package com.bbpos.codec;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the audio link settings as static state. Each setting has a live field plus a copy that
 * reloadSettings restores once a config string has been applied.
 */
class ControllerConfig {
	protected static byte stateByte;

	private static boolean deviceErrorLatched = false;

	protected static Context appContext;
	protected static boolean active;

	protected static int errorCode;
	protected static String lastMessage = "";
	protected static boolean initialized;

	protected static boolean paused;
	protected static double ratio;
	protected static int gain;
	protected static int auxSetting;
	protected static int step;
	protected static boolean inverted;
	protected static int defaultBufferSize;
	protected static int channelMode;
	protected static int forceFlag;
	protected static boolean swapped;

	protected static SwipeAudioDecoder.FilterMode encodingMode;

	protected static int bufferSize;

	protected static final byte[] sequenceBytes;
	protected static AudioTransmitter connectionState;
	protected static AudioReceiver audioRouteHandler;
	protected static EmvSwipeController callback;
	protected static final byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
	protected static boolean ready = false;
	protected static boolean connected;
	protected static double lastRate;
	protected static boolean lastInverted;
	protected static int lastHold;
	protected static boolean enabled = false;
	protected static int channel;
	protected static int lastVariant;
	protected static int lastStep;
	protected static int lastPrimary;
	protected static boolean lastFlag;
	protected static int delayMs;
	protected static SwipeAudioDecoder.FilterMode lastMode;
	protected static int lastGain;
	private static final Object configLock = new Object();

	/**
	 * Returns true only if at least one frame decodes and every decoded frame passes its checksum.
	 * Empty frames and frames starting with 'N' are skipped, so they neither count nor fail.
	 */
	protected static boolean verifyFrames(SwipeAudioDecoder decoder, short[] data) {
		boolean status = true;
		byte[] output;
		List<byte[]> list = new ArrayList<byte[]>();
		for (int i = 0; i < data.length; i++) {
			if (decoder.processSample(data[i])) {
				output = decoder.getData();
				if (output.length == 0) {
					continue;
				}
				else if (output[0] == 'N') {
					continue;
				}
				else
					list.add(output);
			}
		}

		if (list.size() == 0) {
			return false;
		}

		// The last byte of each frame is the checksum of the bytes before it
		for (int i = 0; i < list.size(); i++) {
			byte[] packet = list.get(i);
			byte[] dataToCheck = new byte[packet.length - 1];
			System.arraycopy(packet, 0, dataToCheck, 0, dataToCheck.length);
			byte checksum = packet[packet.length - 1];
			if (Checksum.compute(dataToCheck) != checksum) {
				return false;
			}
		}

		return status;
	}

	protected static void activate() {
		active = true;
		signalWaiters(false);
	}

	protected static void applyConfigString(String configString) {
		// The 24-byte key is assembled from fragments held in several classes
		byte[] configKey = new byte[24];
		configKey[0] = (byte)(Crypto.keyPart[0] ^ keyBytes[0]);
		configKey[1] = (byte)(Crypto.keyPart[1] ^ keyBytes[1]);
		configKey[2] = (byte)(Crypto.keyPart[2] ^ keyBytes[2]);
		configKey[3] = (byte)(Crypto.keyPart[3] ^ keyBytes[3]);
		configKey[4] = (byte)(Crypto.keyPart[4] ^ keyBytes[4]);
		configKey[5] = (byte)(Crypto.keyPart[5] ^ keyBytes[5]);
		configKey[6] = (byte)(Crypto.keyPart[6] ^ keyBytes[6]);
		configKey[7] = (byte)(Crypto.keyPart[7] ^ keyBytes[7]);
		configKey[8] = (byte)(StatusMessage.keyPart[0] ^ AudioChannel.keyPart[0]);
		configKey[9] = (byte)(StatusMessage.keyPart[1] ^ AudioChannel.keyPart[1]);
		configKey[10] = (byte)(StatusMessage.keyPart[2] ^ AudioChannel.keyPart[2]);
		configKey[11] = (byte)(StatusMessage.keyPart[3] ^ AudioChannel.keyPart[3]);
		configKey[12] = (byte)(StatusMessage.keyPart[4] ^ AudioChannel.keyPart[4]);
		configKey[13] = (byte)(StatusMessage.keyPart[5] ^ AudioChannel.keyPart[5]);
		configKey[14] = (byte)(StatusMessage.keyPart[6] ^ AudioChannel.keyPart[6]);
		configKey[15] = (byte)(StatusMessage.keyPart[7] ^ AudioChannel.keyPart[7]);
		configKey[16] = (byte)(Message2.keyPart[0] ^ Command.keyPart[0]);
		configKey[17] = (byte)(Message2.keyPart[1] ^ Command.keyPart[1]);
		configKey[18] = (byte)(Message2.keyPart[2] ^ Command.keyPart[2]);
		configKey[19] = (byte)(Message2.keyPart[3] ^ Command.keyPart[3]);
		configKey[20] = (byte)(Message2.keyPart[4] ^ Command.keyPart[4]);
		configKey[21] = (byte)(Message2.keyPart[5] ^ Command.keyPart[5]);
		configKey[22] = (byte)(Message2.keyPart[6] ^ Command.keyPart[6]);
		configKey[23] = (byte)(Message2.keyPart[7] ^ Command.keyPart[7]);

		String decryptedString = "";
		try {
			// Skip the 16-character prefix; the last two digits give the padding length in bytes
			decryptedString = Crypto.decrypt(configString, HexUtil.toHex(configKey));
			decryptedString = decryptedString.substring(16);
			int padLength = Integer.parseInt(decryptedString.substring(decryptedString.length() - 2, decryptedString.length()));
			// Counts above 8 are rejected. Any parse or substring failure lands in the catch and
			// reports INPUT_INVALID.
			if (padLength > 8) {
				callback.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
				return;
			}
			decryptedString = decryptedString.substring(0, decryptedString.length() - padLength * 2);
			decryptedString = new String(HexUtil.fromHex(decryptedString));
		} catch (Exception e) {
			callback.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
			return;
		}

		boolean newPaused = false;
		double newRatio = 0;
		int newGain = 0;
		int newStep = 0;
		boolean newInverted = false;
		int newDefaultBufferSize = 0;
		int newChannelMode = 0;
		int newForceFlag = 0;
		boolean newSwapped = false;
		SwipeAudioDecoder.FilterMode newEncodingMode = null;
		int newBufferSize = 0;
		int newChannel = 0;
		// Fields in order: paused (0/1), step, swapped (0/1), channel, default buffer size,
		// channel mode, ratio, gain, force flag, encoding mode name, buffer size. Fields past the
		// eleventh are ignored.
		String[] configValues = decryptedString.split(",");
		if (configValues.length < 11) {
			callback.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
			return;
		}

		// Values are parsed into locals first, so a bad field returns before any live setting
		// changes.
		try {
			int value = Integer.parseInt(configValues[0]);
			if (value == 0)
				newPaused = false;
			else if (value == 1)
				newPaused = true;
			else {
				callback.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
				return;
			}
			
			newStep = Integer.parseInt(configValues[1]);
			
			value = Integer.parseInt(configValues[2]);
			if (value == 0)
				newSwapped = false;
			else if (value == 1)
				newSwapped = true;
			else {
				callback.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
				return;
			}			
			
			newChannel = Integer.parseInt(configValues[3]);
			newDefaultBufferSize = Integer.parseInt(configValues[4]);			
			newChannelMode = Integer.parseInt(configValues[5]);			
			newRatio = Double.parseDouble(configValues[6]);
			newGain = Integer.parseInt(configValues[7]);
			newForceFlag = Integer.parseInt(configValues[8]);
			
			// An unknown mode name falls back to NORMAL rather than failing.
			if (configValues[9].equals("NORMAL"))
				newEncodingMode = SwipeAudioDecoder.FilterMode.NORMAL;
			else if (configValues[9].equals("DiffNew2K"))
				newEncodingMode = SwipeAudioDecoder.FilterMode.DiffNew2K;
			else if (configValues[9].equals("DiffNew4K"))
				newEncodingMode = SwipeAudioDecoder.FilterMode.DiffNew4K;
			else
				newEncodingMode = SwipeAudioDecoder.FilterMode.NORMAL;
			
			newBufferSize = Integer.parseInt(configValues[10]);			
		} catch (Exception e) {
			callback.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
			return;
		}

		// Each value goes to both the live field and its copy, which reloadSettings reads back.
		// errorCode, connected and delayMs are the copies of channel mode, swapped and channel.
		// inverted is always reset to false here.
		lastFlag = newPaused;
		paused = newPaused;
		lastRate = newRatio;
		ratio = newRatio;
		lastGain = newGain;
		gain = newGain;
		lastStep = newStep;
		step = newStep;
		lastInverted = newInverted;
		inverted = newInverted;
		lastPrimary = newDefaultBufferSize;
		defaultBufferSize = newDefaultBufferSize;
		errorCode = newChannelMode;
		channelMode = newChannelMode;
		lastHold = newForceFlag;
		forceFlag = newForceFlag;
		connected = newSwapped;
		swapped = newSwapped;
		lastMode = newEncodingMode;
		encodingMode = newEncodingMode;
		lastVariant = newBufferSize;
		bufferSize = newBufferSize;
		delayMs = newChannel;
		channel = newChannel;

		// While the device is active, the values are only stored; the audio hardware is not
		// reconfigured.
		if (!EmvSwipeController.deviceActive) {
			applyStreamVolume();
			resetTransmitter();
			updateStateByte();
			prepareReceiver();
			restartReceiver();
		}

		lastMessage = configString;
		ready = true;
	}

	private static void applyConfig(boolean newPaused, double newRatio, int newGain, int newStep, boolean newInverted,
			int newDefaultBufferSize, int newChannelMode, int newForceFlag, boolean newSwapped, SwipeAudioDecoder.FilterMode newEncodingMode,
			int newBufferSize, int newChannel) {
		paused = newPaused;
		ratio = newRatio;
		gain = newGain;
		step = newStep;
		inverted = newInverted;
		defaultBufferSize = newDefaultBufferSize;
		channelMode = newChannelMode;
		forceFlag = newForceFlag;
		swapped = newSwapped;
		encodingMode = newEncodingMode;
		bufferSize = newBufferSize;
		channel = newChannel;

		// Order matters: volume, then transmitter reset, then stateByte, then decoder init, then
		// the recording restart.
		applyStreamVolume();
		resetTransmitter();
		updateStateByte();
		prepareReceiver();
		restartReceiver();
	}

	protected static boolean awaitResponse() {
		// Cleared before sending so that only an error seen during this exchange sets the latch.
		audioRouteHandler.deviceErrorSeen = false;
		// If the request cannot be sent, this returns at once without waiting.
		if (!callback.requestStatus())
			return false;
		synchronized (configLock) {
			try {
				configLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (audioRouteHandler.deviceErrorSeen) {
			deviceErrorLatched = true;
		}
		// Set by signalWaiters, which also ends the wait.
		return initialized;
	}

	protected static boolean awaitSequence() {
		audioRouteHandler.deviceErrorSeen = false;
		if (!callback.sendRawData(sequenceBytes))
			return false;
		synchronized (configLock) {
			try {
				configLock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (audioRouteHandler.deviceErrorSeen) {
			deviceErrorLatched = true;
		}
		return initialized;
	}

	protected static boolean awaitPattern() {
		// With no key yet, the first response obtains it. Four more responses follow, five in all,
		// or else five sequences.
		if (EmvSwipeController.sessionKey == null) {
			if (awaitResponse()) {
				// compareUnsigned orders by unsigned bytes, so this splits keys below 07 0C 64
				// from the rest.
				if (compareUnsigned(EmvSwipeController.sessionKey, HexUtil.fromHex("070C64")) < 0) {
					for (int i = 0; i < 4; i++) {
						if (!awaitResponse()) {
							return false;
						}
					}
				}
				else {
					for (int i = 0; i < 5; i++) {
						if (!awaitSequence()) {
							return false;
						}
					}
				}
				return true;
			}
			return false;
		}
		else if (compareUnsigned(EmvSwipeController.sessionKey, HexUtil.fromHex("070C64")) < 0) {
			for (int i = 0; i < 5; i++) {
				if (!awaitResponse()) {
					return false;
				}
			}
		}
		else {
			for (int i = 0; i < 5; i++) {
				if (!awaitSequence()) {
					return false;
				}
			}
		}
		return true;
	}

	protected static void signalWaiters(boolean toneInitialized) {
		// Written before notify so the woken waiter reads this exchange's result.
		initialized = toneInitialized;
		synchronized (configLock) {
			// notify wakes one waiter; callers are expected to wait one at a time.
			configLock.notify();
		}
	}

	private static void applyStreamVolume() {
		AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
		// step counts down from the maximum. With a maximum of 15 and a step of 3, the volume
		// becomes 12.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - step, 0);
	}

	private static void resetTransmitter() {
		connectionState.resetAudioTrack();
	}

	/**
	 * The swapped side is one higher for 2000 and 4000 (3 vs 2, 1 vs 0) and 17 vs 16 otherwise.
	 * This must match the same table in reloadSettings.
	 */
	private static void updateStateByte() {
		if (swapped) {
			if (forceFlag == 2000) {
				stateByte = 3;
			}
			else if (forceFlag == 4000) {
				stateByte = 1;
			}
			else {
				stateByte = 17;
			}
		}
		else {
			if (forceFlag == 2000) {
				stateByte = 2;
			}
			else if (forceFlag == 4000) {
				stateByte = 0;
			}
			else {
				stateByte = 16;
			}
		}
	}

	private static void prepareReceiver() {
		audioRouteHandler.initDecoder();
		try {
			// Gives the decoder 200 ms before recording is restarted.
			Thread.sleep(200);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	}

	private static void restartReceiver() {
		audioRouteHandler.stopRecording();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		// While auto-config is running, recording stays stopped. Failures to start are swallowed.
		if (!EmvSwipeController.autoConfigActive) {
			try {
				audioRouteHandler.startRecording();
			} catch (Exception e) {
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
		}
	}

	protected static void reloadSettings(boolean fromCache) {
		// While enabled is set, settings are left untouched.
		if (enabled) {
			return;
		}

		// Stored defaults are used before any config string is applied, or when asked for.
		// Otherwise the last applied config is restored.
		if (!ready || fromCache) {
			paused = loadPaused();
			ratio = loadRatio();
			gain = loadGain();
			step = loadStep();
			inverted = loadInverted();
			defaultBufferSize = loadDefaultBufferSize();
			channelMode = loadChannelMode();
			forceFlag = loadForceFlag();
			swapped = loadSwapped();
			encodingMode = loadEncodingMode();
			bufferSize = loadBufferSize();
			channel = loadChannel();
		}
		else {
			paused = lastFlag;
			ratio = ControllerConfig.lastRate;
			gain = lastGain;
			step = lastStep;
			inverted = lastInverted;
			defaultBufferSize = lastPrimary;
			channelMode = errorCode;
			forceFlag = lastHold;
			swapped = connected;
			encodingMode = lastMode;
			bufferSize = lastVariant;
			channel = delayMs;
		}

		// A null key compares as lower, so it also takes this branch. On the listed models the
		// override is skipped.
		if (compareUnsigned(EmvSwipeController.sessionKey, HexUtil.fromHex("070963")) < 0 && !Build.MODEL.equalsIgnoreCase("Coolpad8720Q") && !Build.MODEL.equalsIgnoreCase("8720") && !Build.MODEL.equalsIgnoreCase("GN9000")) {
			ratio = 3000;
			if (forceFlag > 4000) {
				forceFlag = 4000;
			}
		}

		// Computed after the forceFlag cap so the state byte reflects the capped value.
		if (swapped) {
			if (forceFlag == 2000)
				stateByte = 3;
			else if (forceFlag == 4000)
				stateByte = 1;
			else 
				stateByte = 17;
		}
		else {
			if (forceFlag == 2000)
				stateByte = 2;
			else if (forceFlag == 4000)
				stateByte = 0;
			else 
				stateByte = 16;
		}
	}

	/**
	 * Compares bytes as 0..255 over key1's length, so key2 must be at least that long. A null key1
	 * counts as smaller. Example: 07 0C 63 vs 07 0C 64 gives -1.
	 */
	private static int compareUnsigned(byte[] key1, byte[] key2) {
		if (key1 == null) {
			return -1;
		}
		for (int i = 0; i < key1.length; i++) {
			if ((key1[i] & 0xff) > (key2[i] & 0xff)) {
				return 1;
			}
			else if ((key1[i] & 0xff) < (key2[i] & 0xff)) {
				return -1;
			}
		}
		return 0;
	}

	private static boolean loadPaused() {
		return false;
	}
}
