/*
 * Drives an audio-jack peripheral that reads cards, takes PIN entry, reports its KSN and device
 * info, and exchanges APDUs and encrypted data. Each command method builds a parameter map with
 * newCommandParams and hands it to sendCommandAsync or sendCommandSync, which pass it to an
 * AudioCommandRunner through startRecording. The shared state field gates this: only STATE_IDLE
 * accepts a command, which moves it to WAITING_FOR_DEVICE and then RECORDING, and each result,
 * error or stop returns it to IDLE. Asynchronous commands run on a worker thread and report back
 * as messages to MainHandler on the main looper, which turns each runner state into a listener
 * callback, many of them invoked by reflection. HeadsetReceiver follows plug and becoming-noisy
 * broadcasts, and while AutoConfigManager is running it sees runner events first.
 */
package com.bbpos.cswiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.bbdevice001.Checksum;
import com.bbpos.cswiper.CSwiperController.CSwiperControllerState;
import com.bbpos.cswiper.CSwiperController.PINKey;
import com.bbpos.cswiper.CommandBuilder.CommandType;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

final class CSwiperCore
{
	private Context context = null;

	/**
	 * Receives every plug, progress, result and error callback; it may be null, so each use is
	 * guarded by a null check.
	 */
	CSwiperController.CSwiperStateChangedListener stateListener = null;
	/**
	 * Replaced by each encrypt call, so only the most recent request's callback receives
	 * handleEncryptDataResponse.
	 */
	private CSwiperController.EncryptDataCallback encryptCallback = null;
	/**
	 * Replaced by each master-key call; MainHandler reports SET_MASTER_KEY_SUCC or
	 * SET_MASTER_KEY_FAIL to whichever callback was set last.
	 */
	private CSwiperController.SetMasterKeyCallback masterKeyCallback = null;

	/**
	 * Built during field initialisation and bound to the main looper, so all posted callbacks run
	 * on the UI thread whichever thread queued them.
	 */
	private MainHandler handler = new MainHandler(this);

	/**
	 * Current state of audio plug-in device connected to the phone.
	 * <p>Value is {@link CSwiperControllerState#STATE_IDLE} or {@link CSwiperControllerState#STATE_WAITING_FOR_DEVICE} or {@link CSwiperControllerState#STATE_RECORDING}.</p>
	 */
	private CSwiperControllerState state = CSwiperControllerState.STATE_IDLE; // initial state is STATE_IDLE

	/**
	 * Stays null until registerHeadsetReceiver runs; release sets it back to null so that a later
	 * startRecording can register a fresh receiver.
	 */
	private HeadsetReceiver headsetReceiver = null;

	/**
	 * Whether the device is enabled.
	 */
	private boolean enabled = false;

	/**
	 * Whether the headset is connected to the device.
	 */
	private boolean headsetConnected = false;

	/**
	 * Set by the becoming-noisy broadcast and cleared only by the next headset-plug broadcast;
	 * while it is true isHeadsetConnected returns false, so every new command is refused.
	 */
	private boolean audioNoisy = false;

	/**
	 * Only asynchronous commands get a worker thread; stopRecorder joins it.
	 */
	private Thread workerThread = null;
	/**
	 * Holds the latest runner, and it is never cleared here; MainHandler drops state messages
	 * while it is still null, that is, before the first command has started.
	 */
	private AudioCommandRunner recordingTask = null;

	/**
	 * Each constant's value is the tag byte that encodeTlv writes before the length bytes.
	 */
	enum TlvTag {
		ENCRYPTION_METHOD(0x01),
		RANDOM_NUMBER(0x02),
		ENCRYPTED_WORKING_KEY(0x03),
		DATA(0x04),
		INITIAL_VECTOR(0x05),
		KEY_USAGE(0x08),
		PADDING_AND_CRC(0xFF),
		;
		private final int tagValue;
		TlvTag(int value) { this.tagValue = value; }
		final int getTagValue() { return tagValue; }
	}

	/**
	 * Helper that runs the auto configuration.
	 */
	AutoConfigManager autoConfigHelper = null;

	/**
	 * Each command map holds this object by reference, so swapping in new settings affects only
	 * commands built afterwards.
	 */
	private AudioLinkLayerSettings audioLinkSettings = null;

	/**
	 * Selectors compared against currentMode by isMode to choose command variants, timeouts and
	 * the expected product id.
	 */
	final static int MODE_DEFAULT = 1;
	final static int MODE_PIN_ENTRY = 2;
	final static int MODE_DEVICE_INFO = 3;
	final static int MODE_SWIPE = 4;
	private final static int MODE_KSN = 5;
	/**
	 * Nothing in this class reassigns it, so every isMode check here sees MODE_PIN_ENTRY.
	 */
	private static int currentMode = MODE_PIN_ENTRY;

	/**
	 * Static fields initialise in source order, so currentMode is already MODE_PIN_ENTRY here;
	 * neither MODE_SWIPE nor MODE_DEVICE_INFO matches, giving 17 seconds.
	 */
	private static final double timeoutSeconds = isMode(MODE_SWIPE) ? 30 : (isMode(MODE_DEVICE_INFO) ? 15 : 17);// receive timeout in seconds for commands waiting for an acknowledgement

	/**
	 * Marks a caller that reads the result synchronously; startRecording uses it to run KSN and
	 * device-info commands inline, and MainHandler then suppresses the onGetKsnCompleted callback.
	 */
	private boolean awaitingResult = false;
	private int pendingCount = 0;


	/**
	 * Registered for headset-plug and becoming-noisy broadcasts; it keeps headsetConnected current
	 * and stops recording as soon as the audio route goes away.
	 */
	final class HeadsetReceiver extends BroadcastReceiver {
		private CSwiperCore outer = CSwiperCore.this;

		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Audio is about to switch away from the headset, so the running command is stopped
			// and later connection checks fail until a new plug broadcast arrives.
			if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				audioNoisy = true;
				stopRecorder(); // stop audio recorder
			}

			// A plug broadcast clears the noisy flag even when the reported connection has not
			// changed.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				audioNoisy = false;
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");

				// The device is treated as present only when the plug carries a microphone; a
				// headphone-only plug (microphone 0) counts as unplugged.
				boolean connected = (state == 1 && microphone == 1);
				boolean connectedChanged = (connected != headsetConnected);
				headsetConnected = connected;

				// Listeners hear only about transitions, and only while enabled; setEnabled
				// refreshes headsetConnected so the first broadcast after enabling is compared
				// against the current plug state.
				if (connectedChanged) {
					if (connected) {
						if (outer.enabled) {
							handler.post(new Runnable() {
								public final void run() {
									if (stateListener != null) {
										stateListener.onDevicePlugged();
									}
								}
							});
						}
					} else {
						if (outer.enabled) {
							handler.post(new Runnable() {
								public final void run() {
									if (stateListener != null) {
										stateListener.onDeviceUnplugged();
									}
								}
							});
						}
						// Unplugging stops the runner even when notifications are disabled,
						// because the audio link is gone either way.
						stopRecorder();
					}
				}
			}
		}
	}

	/**
	 * Registers the headset receiver immediately, so broadcasts are tracked from construction
	 * until release.
	 */
	public CSwiperCore(Context context, CSwiperController.CSwiperStateChangedListener listener) {
		this.context = context;
		this.stateListener = listener;
		this.enabled = false;
		this.headsetConnected = false;
		this.audioNoisy = false;
		this.awaitingResult = false;

		this.audioLinkSettings = new AudioLinkLayerSettings();
		this.autoConfigHelper = new AutoConfigManager(this);

		registerHeadsetReceiver();
	}

	/**
	 * Start auto config function.
	 */
	final void startAutoConfig(CSwiperController.CSwiperAutoConfigCallback callback) {
		// Requests made while a command is in flight are dropped without any callback.
		if (this.state != CSwiperControllerState.STATE_IDLE) {
			return;
		}

		if (!isHeadsetConnected()) {
			notifyNoDevice();
			return;
		}

		if (this.autoConfigHelper == null) {
			this.autoConfigHelper = new AutoConfigManager(this);
		}
		// A null callback or an auto-config that is already running makes this call a no-op; the
		// helper is recreated only if it was cleared.
		if (!this.autoConfigHelper.isRunning() && callback != null) {
			this.autoConfigHelper.start(callback);
		}
	}

	/**
	 * A null string keeps the current settings rather than resetting them; resetAudioLinkSettings
	 * restores the defaults.
	 */
	final void setAudioLinkSettingsHex(String settingsHex) {
		if (settingsHex != null) {
			this.audioLinkSettings = new AudioLinkLayerSettings(settingsHex);
		}
	}
	protected final void setAudioLinkSettings(AudioLinkLayerSettings settings) { this.audioLinkSettings = settings; }
	final void resetAudioLinkSettings() { this.audioLinkSettings = new AudioLinkLayerSettings(); }

	final void sendExchangeDataCommand(String data) {
		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("commandSetID", 3);	// command set 3
		commandParams.put("data", data);
		sendCommandAsync(CommandType.EXCHANGE_DATA, commandParams);
	}

	/**
	 * Called from MainHandler while auto-config is running; it drops the state to IDLE before
	 * anything else because every runner event ends the current audio step.
	 */
	protected final void handleRecorderState(AudioCommandRunner.State state, Object obj, int arg1) {
		this.state = CSwiperControllerState.STATE_IDLE;

		// The helper gets first refusal; once it consumes the event, or the event is null, no
		// error is reported here.
		boolean isHandled = this.autoConfigHelper.handleEvent(state, obj, arg1);
		if (state == null || isHandled) {
			return;
		}
		// Unhandled failure events stop auto-configuration and go to the listener through
		// notifyError, notifyInterrupted or notifyNoDevice; other states are ignored.
		switch (state) {
		case FAIL_TO_START:
			notifyError(-2, "");
			this.autoConfigHelper.stop();
			return;
		case ERROR:
			notifyError(-1, "");
			this.autoConfigHelper.stop();
			break;
		case INTERRUPTED:
			notifyInterrupted();
			this.autoConfigHelper.stop();
			return;
		case NO_DEVICES_DETECTED:
			notifyNoDevice();
			this.autoConfigHelper.stop();
			return;
		default:
			break;
		}
	}

	/**
	 * With shouldWait the KSN is read inline on the calling thread and returned; otherwise it
	 * arrives later through onGetKsnCompleted and this returns null.
	 */
	final String getKsn(boolean shouldWait) {
		HashMap<String, Object> commandParams = newCommandParams(false);
		this.awaitingResult = shouldWait;
		if (shouldWait) {
			return (String) sendCommandSync(CommandType.GET_KSN_BY_COMMAND, commandParams);
		}
		// Asynchronous requests use GET_KSN only in MODE_KSN; in the current MODE_PIN_ENTRY this
		// sends GET_KSN_BY_COMMAND.
		sendCommandAsync(isMode(MODE_KSN) ? CommandType.GET_KSN : CommandType.GET_KSN_BY_COMMAND, commandParams);
		return null;
	}

	/**
	 * Passing true selects the long acknowledgement timeout (17 seconds) in place of the 2-second
	 * default.
	 */
	final void enableSwipe() {
		HashMap<String, Object> commandParams = newCommandParams(true);
		if (isMode(MODE_SWIPE) || isMode(MODE_KSN)) {
			sendCommandAsync(CommandType.ENABLE_SWIPE, commandParams);
			return;
		}
		// This is the branch taken under the current mode: a PIN-capable swipe is sent without any
		// working keys.
		if (isMode(MODE_PIN_ENTRY)) {
			commandParams.put("numOfKeys", 0);
			commandParams.put("keyLength", 0);
			sendCommandAsync(CommandType.ENABLE_SWIPE_FOR_CPIN, commandParams);
			return;
		}
		// Remaining modes, MODE_DEFAULT and MODE_DEVICE_INFO, send a working-key swipe with zero
		// keys.
		commandParams.put("numOfKeys", 0);
		sendCommandAsync(CommandType.ENABLE_SWIPE_WITH_WK, commandParams);
	}

	final void enableSwipeWithWorkingKeys(int numOfKeys, String[] encWorkingKeys, String[] kcvOfWorkingKeys) {
		HashMap<String, Object> commandParams = newCommandParams(true);
		commandParams.put("numOfKeys", numOfKeys);
		commandParams.put("keyLength", 16);
		commandParams.put("encWorkingKeys", encWorkingKeys);
		commandParams.put("kcvOfWorkingKeys", kcvOfWorkingKeys);
		sendCommandAsync(CommandType.ENABLE_SWIPE_WITH_WK, commandParams);
	}

	final void enableSwipeWithRandomNumber(String randomNumber) {
		HashMap<String, Object> commandParams = newCommandParams(true);
		commandParams.put("data", randomNumber);
		sendCommandAsync(CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER, commandParams);
	}

	final void sendExchangeBytes(byte[] data) {
		sendExchangeHex(AudioLinkLayerSettings.toHexString(data));
	}

	final void sendExchangeHex(String hexString) {
		// Only payloads whose hex starts with "E102", in either case, wait for an acknowledgement
		// with the long timeout; all others use 2 seconds.
		HashMap<String, Object> commandParams = newCommandParams(hexString.toUpperCase(Locale.US).startsWith("E102"));
		commandParams.put("commandSetID", 0); // CSwiper command set ID
		commandParams.put("data", hexString);
		sendCommandAsync(CommandType.EXCHANGE_DATA, commandParams);
	}

	final void setKey(int keyValue) {
		HashMap<String, Object> commandParams = newCommandParams(false);
		// Prefixes a single "0", so 5 becomes "05" while 12 becomes "012"; the value is not padded
		// to a fixed width.
		commandParams.put("data", new String("0" + keyValue));
		sendCommandAsync(CommandType.SET_KEY, commandParams);
	}

	final void encryptExternalData(String data, CSwiperController.EncryptDataCallback callback) {
		this.encryptCallback = callback;
		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("data", data);
		sendCommandAsync(CommandType.ENCRYPT_EXTERNAL_DATA, commandParams);
	}

	final void encryptConcatenatedData(String data0, String data1, CSwiperController.EncryptDataCallback callback) {
		this.encryptCallback = callback;
		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("data", data0 + data1);
		sendCommandAsync(CommandType.ENCRYPT_EXTERNAL_DATA, commandParams);
	}

	/**
	 * Builds a TLV-encoded request: method, optional random number, wrapped working key, data, IV
	 * and key usage, then a padding TLV whose final byte is a checksum. The result is sent as an
	 * exchange-data command on command set 2.
	 */
	final void encryptData(HashMap<String, Object> dataParams, CSwiperController.EncryptDataCallback callback) {
		this.encryptCallback = callback;
		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("commandSetID", 2);
		// Overrides the 2-second default that newCommandParams just set.
		commandParams.put("timeout", 5.0);

		CSwiperController.EncryptionMethod method = (CSwiperController.EncryptionMethod) dataParams.get("encryptionMethod");
		CSwiperController.EncryptionKeySource keySource = (CSwiperController.EncryptionKeySource) dataParams.get("encryptionKeySource");
		CSwiperController.EncryptionPaddingMethod paddingMethod = (CSwiperController.EncryptionPaddingMethod) dataParams.get("encryptionPaddingMethod");
		// A missing macLength defaults to 8; the value is stored in a single byte of the method
		// TLV.
		int macLength = (dataParams.get("macLength") == null ? 8 : ((Integer) dataParams.get("macLength")).intValue());
		byte[] methodTlv = new byte[0];
		byte[] randomNumberTlv = new byte[0];
		byte[] encryptedWKTlv = new byte[0];
		byte[] dataTlv = new byte[0];
		byte[] initialVectorTlv = new byte[0];
		byte[] keyUsageTlv = new byte[0];
		byte[] paddingAndCrcTlv = new byte[0];

		// Method, key source and padding method must all be present, since each is dereferenced
		// here.
		byte[] methodBytes = new byte[4];
		methodBytes[0] = (byte) method.getValue();
		methodBytes[1] = (byte) keySource.getValue();
		methodBytes[2] = (byte) paddingMethod.getValue();
		methodBytes[3] = (byte) macLength;
		methodTlv = encodeTlv(TlvTag.ENCRYPTION_METHOD, methodBytes);

		String randomNumber = (String) dataParams.get("randomNumber");
		if (randomNumber != null) {
			randomNumberTlv = encodeTlv(TlvTag.RANDOM_NUMBER, AudioLinkLayerSettings.hexToBytes(randomNumber));
		}

		String encWorkingKey = (String) dataParams.get("encWorkingKey");
		String kcvOfWorkingKey = (String) dataParams.get("kcvOfWorkingKey");
		if (encWorkingKey != null && kcvOfWorkingKey != null) {
			// Only the first 6 hex characters of the KCV are kept, which is 3 bytes appended after
			// the encrypted key.
			encryptedWKTlv = encodeTlv(TlvTag.ENCRYPTED_WORKING_KEY, AudioLinkLayerSettings.hexToBytes(encWorkingKey + kcvOfWorkingKey.substring(0, 6)));
		}

		String data = (String)dataParams.get("data");
		if (data != null) {
			dataTlv = encodeTlv(TlvTag.DATA, AudioLinkLayerSettings.hexToBytes(data));
		}

		String initialVector = (String) dataParams.get("initialVector");
		if (initialVector != null) {
			initialVectorTlv = encodeTlv(TlvTag.INITIAL_VECTOR, AudioLinkLayerSettings.hexToBytes(initialVector));
		}

		CSwiperController.EncryptionKeyUsage keyUsage = (CSwiperController.EncryptionKeyUsage) dataParams.get("encryptionKeyUsage");
		if (keyUsage != null) {
			// The enum ordinal, not a stored value, is the byte sent for key usage.
			keyUsageTlv = encodeTlv(TlvTag.KEY_USAGE, new byte[] { (byte) keyUsage.ordinal() });
		}

		// Worked example: a 6-byte method TLV plus a 10-byte data TLV gives 16, already a multiple
		// of 8.
		int length = (methodTlv.length + randomNumberTlv.length + encryptedWKTlv.length + dataTlv.length + initialVectorTlv.length + keyUsageTlv.length);
		int paddingLength = 0;
		// For 13 bytes, ceil(13/8) is 2, so the padding is 16 - 13 = 3 bytes.
		if (length % 8 != 0) {
			paddingLength = (int) (8 * Math.ceil(length / 8d)) - length;
		}
		// Padding under 3 bytes cannot hold a tag, a length and at least one value byte, so 8 is
		// added: 16 bytes gives 0 + 8 = 8, and 14 gives 2 + 8 = 10.
		if (paddingLength >= 0 && paddingLength < 3) {
			paddingLength += 8;
		}
		length += paddingLength;
		// Its value is paddingLength - 2 zero bytes, under 128, so the TLV uses a one-byte length
		// and takes exactly paddingLength bytes, which keeps the total a multiple of 8.
		paddingAndCrcTlv = encodeTlv(TlvTag.PADDING_AND_CRC, new byte[paddingLength - 2]);

		byte[] allBytes = new byte[length];
		int currentLength = 0;
		if (methodTlv.length > 0) {
			System.arraycopy(methodTlv, 0, allBytes, currentLength, methodTlv.length);
			currentLength += methodTlv.length;
		}
		if (randomNumberTlv.length > 0) {
			System.arraycopy(randomNumberTlv, 0, allBytes, currentLength, randomNumberTlv.length);
			currentLength += randomNumberTlv.length;
		}
		if (encryptedWKTlv.length > 0) {
			System.arraycopy(encryptedWKTlv, 0, allBytes, currentLength, encryptedWKTlv.length);
			currentLength += encryptedWKTlv.length;
		}
		if (dataTlv.length > 0) {
			System.arraycopy(dataTlv, 0, allBytes, currentLength, dataTlv.length);
			currentLength += dataTlv.length;
		}
		if (initialVectorTlv.length > 0) {
			System.arraycopy(initialVectorTlv, 0, allBytes, currentLength, initialVectorTlv.length);
			currentLength += initialVectorTlv.length;
		}
		if (keyUsageTlv.length > 0) {
			System.arraycopy(keyUsageTlv, 0, allBytes, currentLength, keyUsageTlv.length);
			currentLength += keyUsageTlv.length;
		}
		if (paddingAndCrcTlv.length > 0) {
			System.arraycopy(paddingAndCrcTlv, 0, allBytes, currentLength, paddingAndCrcTlv.length);
			currentLength += paddingAndCrcTlv.length;
		}
		// The checksum covers every preceding byte and overwrites the last zero of the padding
		// value, so the padding TLV always holds at least that one byte.
		allBytes[allBytes.length - 1] = Checksum.compute(Arrays.copyOf(allBytes, allBytes.length - 1));
		commandParams.put("data", allBytes);
		sendCommandAsync(CommandType.EXCHANGE_DATA, commandParams);
	}

	/**
	 * Writes the tag byte, then the length in one of three forms, then a copy of the value.
	 */
	private static byte[] encodeTlv(TlvTag tag, byte[] value) {
		int oneByteLength = 1;
		int valueLength = value.length;

		// Short lengths under 128 fit in one byte; longer ones take a prefix byte plus one or two
		// length bytes.
		int lengthBytesCount = valueLength < 128 ? 1 : (valueLength < 256 ? 2 : 3);
		byte[] tlvBytes = new byte[oneByteLength + lengthBytesCount + valueLength];
		int index = 0;
		tlvBytes[index++] = (byte) tag.getTagValue();

		// length bytes
		if (lengthBytesCount == 1) {
			tlvBytes[index++] = (byte) valueLength;
		} else if (lengthBytesCount == 2) {
			// 0x81 announces a single length byte, so a 200-byte value is encoded as 81 C8.
			tlvBytes[index++] = (byte) 0x81;
			tlvBytes[index++] = (byte) valueLength;
		} else {
			// 0x82 announces two big-endian length bytes, so 300 becomes 82 01 2C.
			tlvBytes[index++] = (byte) 0x82;
			tlvBytes[index++] = (byte) (valueLength >> 8);
			tlvBytes[index++] = (byte) (valueLength);
		}

		System.arraycopy(value, 0, tlvBytes, index, value.length);
		return tlvBytes;
	}

	final void sendApdu(String apdu) {
		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("data", apdu);
		sendCommandAsync(CommandType.EXCHANGE_APDU, commandParams);
	}

	final void sendBatchApdu(HashMap<Integer, String[]> batchApduData) {
		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("data", batchApduData);
		sendCommandAsync(CommandType.BATCH_EXCHANGE_APDU, commandParams);
	}

	/**
	 * Packs a header (01, key length, key count) followed, for each key, by its index byte,
	 * lengthPerKey key bytes and 3 KCV bytes, then sends the whole buffer as hex.
	 */
	final void setMasterKeyFromKeys(int numKeys, int lengthPerKey, String[] encryptedKeys, String[] kcvs, CSwiperController.SetMasterKeyCallback callback) {
		this.masterKeyCallback = callback;
		// Each key takes an index byte, the key and a 3-byte KCV; for 2 keys of 16 bytes that is 3
		// + 2 * 20 = 43 bytes.
		int length = 3 + numKeys * (1 + lengthPerKey + 3);
		byte[] data = new byte[length];

		int index = 0;
		data[index++] = (byte)0x01;
		data[index++] = (byte)lengthPerKey;
		data[index++] = (byte)numKeys;

		for (int i = 0; i< numKeys; i++) {
			data[index++] = (byte)i;
			// An empty or null key or KCV is skipped without advancing the index, so later entries
			// shift forward and the unused bytes at the end stay zero.
			if (encryptedKeys[i] != null && encryptedKeys[i].length() > 0) {
				byte[] keyBytes = AudioLinkLayerSettings.hexToBytes(encryptedKeys[i]);
				System.arraycopy(keyBytes, 0, data, index, lengthPerKey);
				index += lengthPerKey;
			}
			if (kcvs[i] != null && kcvs[i].length() > 0) {
				byte[] kcvBytes = AudioLinkLayerSettings.hexToBytes(kcvs[i]);
				System.arraycopy(kcvBytes, 0, data, index, 3);
				index += 3;
			}
		}

		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("data", AudioLinkLayerSettings.toHexString(data));
		sendCommandAsync(CommandType.SET_MASTER_KEY, commandParams);
	}

	final void setMasterKey(String data, CSwiperController.SetMasterKeyCallback callback) {
		this.masterKeyCallback = callback;
		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("data", data);
		sendCommandAsync(CommandType.SET_MASTER_KEY, commandParams);
	}

	final void enablePinEntryByCommand(CSwiperController.PINMode mode) {
		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("pinMode", mode);
		sendCommandAsync(CommandType.PIN_ENTRY_BY_COMMAND, commandParams);
	}

	final void enableSwipeWithAmount(String amount, int numOfKeys, int keyLength, String[] encryptedKeys, String[] kcvs) {
		HashMap<String, Object> commandParams = newCommandParams(true);
		commandParams.put("amount", amount);
		commandParams.put("numOfKeys", numOfKeys);
		commandParams.put("keyLength", keyLength);
		commandParams.put("encWorkingKeys", encryptedKeys);
		commandParams.put("kcvOfWorkingKeys", kcvs);
		sendCommandAsync(CommandType.ENABLE_SWIPE_WITH_WK_AND_AMOUNT, commandParams);
	}

	/**
	 * Unlike the other commands this starts no new runner; it hands the location to the runner
	 * that is already recording and does nothing in any other state.
	 */
	final void sendPinKeyLocation(CSwiperController.PINKeyLocation location) {
		HashMap<String, Object> commandParams = newCommandParams(false);
		commandParams.put("pinKeyLocation", location);
		CommandType commandType = CommandType.SEND_PIN_KEY_LOCATION;
		Object object = commandParams;

		CSwiperCore controller = this;
		if (controller.state == CSwiperController.CSwiperControllerState.STATE_RECORDING) {
			controller.recordingTask.startCommand(commandType, (HashMap<String, Object>) object);
		}
	}

	final void stopAll() {
		this.autoConfigHelper.stop();
		stopRecorder();
	}

	/**
	 * While the auto-config helper is running its status overrides the internal state field.
	 */
	final CSwiperControllerState getState() {
		if (this.autoConfigHelper.isRunning()) {
			return CSwiperControllerState.STATE_AUTO_CONFIGURING;
		}
		return this.state;
	}

	/**
	 * Asks for the sticky headset-plug broadcast instead of relying on headsetConnected, so the
	 * answer reflects the last plug event even if this object has missed it.
	 */
	final boolean isHeadsetConnected() {
		if (audioNoisy) {
			return false;
		}
		IntentFilter filter = new IntentFilter();;
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registering a null receiver only returns the last sticky intent and leaves nothing
		// registered; it returns null if no plug broadcast has happened yet.
		Intent intent = context.registerReceiver(null, filter);
		if (intent == null) {
			return false;
		}

		// The same rule as HeadsetReceiver: the plug must report both a connection and a
		// microphone.
		int state = intent.getExtras().getInt("state");
		int microphone = intent.getExtras().getInt("microphone");
		boolean actuallyConnected = (state == 1 && microphone == 1);
		if (actuallyConnected) {
			return true;
		}
		return false;
	}

	final boolean getEnabled() { return enabled; }

	/**
	 * The plug state is re-read only when switching from disabled to enabled; disabling leaves
	 * headsetConnected as it was.
	 */
	final void setEnabled(boolean enable) {
		if (this.enabled != enable && enable) {
			headsetConnected = isHeadsetConnected();
		}
		this.enabled = enable;
	}

	/**
	 * Unregisters the headset receiver, then stops any running command; the receiver is
	 * re-registered only when another command starts.
	 */
	final void release() {
		CSwiperCore cSwiperStateController = this;

		if (cSwiperStateController.headsetReceiver != null) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which is ignored here so release can be called twice.
				cSwiperStateController.context.unregisterReceiver(cSwiperStateController.headsetReceiver);
			} catch (IllegalArgumentException e) {
			}
			cSwiperStateController.headsetReceiver = null;
		}

		stopRecorder();

		System.gc();
	}

	/**
	 * The null check keeps the receiver from being registered twice, which would deliver each
	 * broadcast twice.
	 */
	private void registerHeadsetReceiver() {
		if (this.headsetReceiver == null) {
			this.headsetReceiver = new HeadsetReceiver();

			IntentFilter headsetIntentFilter = new IntentFilter();
			headsetIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			headsetIntentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			this.context.registerReceiver(this.headsetReceiver, headsetIntentFilter);
		}
	}

	/**
	 * Reads device info inline and compares its productID with the value expected for the current
	 * mode; a missing map, a missing id or a non-numeric id all give false.
	 */
	final boolean checkProductId() {
		HashMap<String, Object> commandParams = newCommandParams(false);
		this.awaitingResult = true;
		HashMap<String, String> deviceInfoData = (HashMap<String, String>) sendCommandSync(CommandType.GET_DEVICE_INFO, commandParams);
		if (deviceInfoData == null) {
			return false;
		}
		String productId = deviceInfoData.get("productID");
		try {
			// Only MODE_DEVICE_INFO expects id 1; under the current MODE_PIN_ENTRY the expected id
			// is 0.
			int expectedId = 0;
			if (isMode(MODE_DEVICE_INFO)) {
				expectedId = 1;
			}
			if (expectedId == Integer.parseInt(productId)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * With saveToCache the info is read inline and returned; otherwise the request runs
	 * asynchronously and null is returned.
	 */
	final HashMap<String, String> getDeviceInfo(boolean saveToCache) {
		HashMap<String, Object> commandParams = newCommandParams(false);
		this.awaitingResult = saveToCache;
		if (this.awaitingResult) {
			return (HashMap<String, String>) sendCommandSync(CommandType.GET_DEVICE_INFO, commandParams);
		}
		sendCommandAsync(CommandType.GET_DEVICE_INFO, commandParams);
		return null;
	}

	/**
	 * Always blocks for a synchronous device-info read.
	 */
	final String getFirmwareInfo() {
		HashMap<String, String> deviceInfoData = getDeviceInfo(true);
		if (deviceInfoData == null) {
			// No device info gives the four-character text "null", while a missing version gives
			// an empty string.
			return "null";
		}
		String firmwareVersion = deviceInfoData.get("firmwareVersion");
		String firmwareName = deviceInfoData.get("firmwareSettings");
		if (firmwareVersion == null) {
			return "";
		}
		if (firmwareName != null) {
			// For example, version "1.2" with settings "abc" gives "1.2.ABC".
			return firmwareVersion + "." + firmwareName.toUpperCase(Locale.ENGLISH);
		}
		return firmwareVersion;
	}

	/**
	 * Battery voltage always runs inline in startRecording, whatever awaitingResult holds; a busy
	 * or unplugged device gives an empty string.
	 */
	final String getBatteryVoltage() {
		HashMap<String, Object> commandParams = newCommandParams(false);
		String voltage = (String) sendCommandSync(CommandType.GET_BATTERY_VOLTAGE, commandParams);
		if (voltage == null) {
			return "";
		}
		return voltage;
	}

	final Context getContext() { return context; }

	/**
	 * True only when mode equals currentMode.
	 */
	static boolean isMode(int mode) {
		if (currentMode == mode) {
			return true;
		}
		return false;
	}

	/**
	 * Get a new HashMap containing the following commandParams:<br>
	 * "audioLinkLayerSettings", "timeout".
	 */
	private HashMap<String, Object> newCommandParams(boolean shouldWaitForAck) {
		// Every command map starts with the current audio link settings and a timeout; callers
		// then add their own keys.
		HashMap<String, Object> commandParams = new HashMap<String, Object>();
		commandParams.put("audioLinkLayerSettings", audioLinkSettings);
		// A boxed Double in seconds: the 17-second ack timeout or 2.0 without an acknowledgement.
		commandParams.put("timeout", (shouldWaitForAck ? timeoutSeconds : 2.0));
		return commandParams;
	}

	/**
	 * Asynchronous path: it checks the state, then the plug, announces waiting, and starts the
	 * runner; its results arrive only through MainHandler callbacks.
	 */
	private void sendCommandAsync(CommandType commandType, HashMap<String, Object> commandParams) {
		// A busy controller silently drops the command, so a caller gets no callback for it.
		if (this.state != CSwiperControllerState.STATE_IDLE) {
			return;
		}

		if (!isHeadsetConnected()) {
			notifyNoDevice();
			return;
		} else {
			// The state changes here before startRecording runs, because startRecording refuses to
			// start unless the state is WAITING_FOR_DEVICE.
			this.state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
			this.handler.post(new Runnable() {
				public final void run() {
					invokeVoidCallback("onWaitingForDevice");
				}
			});
		}
		startRecording(commandType, commandParams);
		return;
	}

	/**
	 * Unlike the asynchronous path this reports nothing to the listener: a busy state or a missing
	 * headset only makes it return null.
	 */
	private Object sendCommandSync(CommandType commandType, HashMap<String, Object> commandParams) {
		if (this.state != CSwiperControllerState.STATE_IDLE) {
			return null;
		}

		if (!isHeadsetConnected()) {
			return null;
		}
		this.state = CSwiperControllerState.STATE_WAITING_FOR_DEVICE;
		// Returns whatever startRecording produced inline; types that go to a worker thread give
		// null here.
		Object obj = startRecording(commandType, commandParams);
		this.state = CSwiperControllerState.STATE_IDLE;
		return obj;
	}

	/**
	 * Creates the runner for this command, then either runs it on the calling thread and returns
	 * its result, or starts a worker thread whose progress reaches MainHandler as messages.
	 */
	private Object startRecording(CommandType commandType, HashMap<String, Object> commandParams) {
		if (this.state != CSwiperControllerState.STATE_WAITING_FOR_DEVICE) {
			return null;
		}

		this.recordingTask = new AudioCommandRunner(this.handler, this.context, commandType, commandParams);
		if (this.recordingTask == null) {
			this.state = CSwiperControllerState.STATE_IDLE;
			this.handler.post(new Runnable() {
				public final void run() {
					if (stateListener != null) {
						stateListener.onError(-1, "");
					}
				}
			});
			if (this.autoConfigHelper.isRunning()) {
				this.autoConfigHelper.stop();
			}
			return null;
		}

		// Restores the broadcast receiver in case release removed it earlier.
		registerHeadsetReceiver();

		this.state = CSwiperControllerState.STATE_RECORDING;

		// Inline execution is limited to KSN and device-info reads made with awaitingResult set
		// and to battery-voltage reads; their caller blocks until runCommand returns.
		if (commandType == CommandType.GET_KSN_BY_COMMAND && this.awaitingResult) {
			this.recordingTask.runCommand();
			return this.recordingTask.getKsn();
		} else if (commandType == CommandType.GET_DEVICE_INFO && this.awaitingResult) {
			this.recordingTask.runCommand();
			return this.recordingTask.getDeviceInfo();
		} else if (commandType == CommandType.GET_BATTERY_VOLTAGE) {
			this.recordingTask.runCommand();
			return this.recordingTask.getBatteryVoltage();
		} else {
			// Every other command runs on a new thread, and a new thread is created for each
			// command.
			this.workerThread = new Thread(this.recordingTask);
			this.workerThread.start();
		}
		return null;
	}

	/**
	 * Interrupts the runner and blocks until its worker thread ends, so callers must not hold
	 * anything the worker needs in order to finish.
	 */
	private void stopRecorder() {
		if (this.recordingTask != null) {
			this.recordingTask.interrupt();
		}
		try {
			if (this.workerThread != null && this.workerThread.isAlive()) {
				// An InterruptedException is swallowed, and the state is still reset to IDLE
				// below.
				this.workerThread.join();
			}
		} catch (InterruptedException e) {
		}
		this.state = CSwiperControllerState.STATE_IDLE;
	}

	/**
	 * Posts the callback instead of calling it directly because it is also reached from the
	 * receiver and from command methods running on any thread.
	 */
	private void notifyNoDevice() {
		this.state = CSwiperControllerState.STATE_IDLE;
		this.handler.post(new Runnable() {
			public final void run() {
				if (stateListener != null) {
					stateListener.onNoDeviceDetected();
				}
			}
		});
	}

	/**
	 * Calls the listener on the current thread; the callers in this class run on the main looper
	 * through MainHandler.
	 */
	private void notifyError(final int errorCode, final String errorMessage) {
		this.state = CSwiperControllerState.STATE_IDLE;
		if (this.stateListener != null) {
			this.stateListener.onError(errorCode, errorMessage);
		}
	}

	private void notifyInterrupted() {
		this.state = CSwiperControllerState.STATE_IDLE;
		if (this.stateListener != null) {
			this.stateListener.onInterrupted();
		}
	}

	/**
	 * Always returns the controller to IDLE first, then dispatches the response by command set:
	 * set 0 passes raw bytes to the listener, set 1 carries a type and status, and any other set
	 * produces no callback.
	 */
	public final void handleExchangeDataResponse(HashMap<String, Object> response) {
		this.state = CSwiperControllerState.STATE_IDLE;
		if (response == null) {
			if (this.stateListener != null) {
				this.stateListener.onError(-10, "");
			}
			return;
		}

		// The response must contain cmdSetID, since it is unboxed here without a null check.
		int commandSetID = ((Integer) response.get("cmdSetID")).intValue();
		String data = (String) response.get("data");
		if (data == null) {
			if (this.stateListener != null) {
				this.stateListener.onError(-10, "");
			}
			return;
		}
		// Set 0 sends the hex data back to the listener as bytes.
		if (commandSetID == 0) {
			this.invokeCallback("onExchangeDataReceived", AudioLinkLayerSettings.hexToBytes(data), new Class<?>[] { byte[].class });
		} else if (commandSetID == 1) {
			if (data.length() < 4) {
				if (this.stateListener != null) {
					this.stateListener.onError(-10, "");
				}
				return;
			}

			// Characters 2 to 3 are a decimal status and anything other than 01 is reported as
			// error -10; for "0101..." the status is 1.
			int status = Integer.parseInt(data.substring(2, 4));
			if (status != 1) {
				if (this.stateListener != null) {
					this.stateListener.onError(-10, "");
				}
				return;
			}

			// Characters 0 to 1 give the type; type 1 needs at least 24 characters and type 2 at
			// least 20 so that the substrings below fit.
			int type = Integer.parseInt(data.substring(0, 2));
			if ((type == 1 && data.length() < 24) || (type == 2 && data.length() < 20)) {
				if (this.stateListener != null) {
					this.stateListener.onError(-10, "");
				}
				return;
			}
			// Type 1 forwards the 20 characters after the header; type 2 forwards 16.
			if (type == 1) {
				String pinpadMapping = data.substring(4, 24);
				this.invokeCallback("onReturnPinPadMappingFromViPOS", pinpadMapping, new Class<?>[] { String.class });
			} else if (type == 2) {
				String epb = data.substring(4, 20);
				this.invokeCallback("onReturnEPBFromViPOS", epb, new Class<?>[] { String.class });
			}
		}
	}

	/**
	 * Marks the controller idle before the listener runs so the callback can start the next
	 * command.
	 */
	public final void handleApduResponse(String response) {
		this.state = CSwiperControllerState.STATE_IDLE;
		this.invokeCallback("onApduResponseReceived", response, new Class<?>[] { String.class });
	}

	public final void handleBatchApduResponse(HashMap<Integer, String> response) {
		this.state = CSwiperControllerState.STATE_IDLE;
		this.invokeCallback("onBatchApduResponseReceived", response, new Class<?>[] { HashMap.class });
	}

	/**
	 * The encrypt callback is optional; when it is null the response is dropped.
	 */
	public final void handleEncryptDataResponse(final HashMap<String, String> response) {
		this.state = CSwiperControllerState.STATE_IDLE;
		if (this.encryptCallback != null) {
			this.encryptCallback.onEncryptDataCompleted(response);
		}
	}

	/**
	 * Holds its owner through a weak reference, so queued messages do not keep a released
	 * controller alive; messages that arrive after collection are ignored.
	 */
	final static class MainHandler extends Handler {
		private WeakReference<CSwiperCore> ownerRef = null;

		MainHandler(CSwiperCore controller) {
			super(Looper.getMainLooper());
			this.ownerRef = new WeakReference<CSwiperCore>(controller);
		}

		@Override
		public final void handleMessage(Message msg) {
			final CSwiperCore owner = this.ownerRef.get();
			// Message 2 carries a runner state: arg1 is its ordinal in AudioCommandRunner.State,
			// arg2 an extra code such as a PIN key or an error number, and obj the payload.
			if (msg.what == 2) { // recorder state changed
				if (owner == null || owner.recordingTask == null) {
					return;
				}
				// The ordinal must be in range for the State enum, or the array lookup throws.
				final AudioCommandRunner.State state = AudioCommandRunner.State.values()[msg.arg1];
				// Auto-configuration takes every runner event, so none of the normal callbacks
				// below fire while it runs.
				if (owner.autoConfigHelper.isRunning()) {
					owner.handleRecorderState(state, msg.obj, msg.arg2);
					return;
				}
				else {
					switch (state) {
					case NO_DEVICES_DETECTED:
						owner.notifyNoDevice();
						break;
					case RECORDING_CARD:
						owner.invokeVoidCallback("onWaitingForCardSwipe");
						break;
					case RECORDING_PIN:
						// The PIN prompt is announced only when arg2 is 1.
						if (msg.arg2 == 1) {
							owner.invokeVoidCallback("onWaitingForPinEntry");
						}
						break;
					case PIN_ENTRY_CANCEL:
						// A cancelled PIN entry frees the controller without notifying the
						// listener.
						owner.state = CSwiperControllerState.STATE_IDLE;
						break;
					case TIMEOUT:
						owner.state = CSwiperControllerState.STATE_IDLE;
						if (owner.stateListener != null) {
							owner.stateListener.onTimeout();
						}
						break;
					case SET_MASTER_KEY_SUCC:
						owner.state = CSwiperControllerState.STATE_IDLE;
						if (owner.masterKeyCallback != null) {
							owner.masterKeyCallback.onSetMasterKeyCompleted(true);
						}
						break;
					case SET_MASTER_KEY_FAIL:
						owner.state = CSwiperControllerState.STATE_IDLE;
						if (owner.masterKeyCallback != null) {
							owner.masterKeyCallback.onSetMasterKeyCompleted(false);
						}
						break;
					case CARD_SWIPE_DETECTED:
						owner.invokeVoidCallback("onCardSwipeDetected");
						break;
					case EPB_DETECTED:
						owner.invokeVoidCallback("onEPBDetected");
						break;

					case DECODE_CARD_FAIL:
					case DECODE_PIN_FAIL:
					case DECODE_EPB_FAIL:
						owner.state = CSwiperControllerState.STATE_IDLE;
						owner.invokeCallback("onDecodeError", (CSwiperController.DecodeResult) msg.obj, new Class<?>[] { CSwiperController.DecodeResult.class }); // decodeResult
						break;
					// Progress events leave the state unchanged because the command is still
					// running.
					case DECODE_PIN_SUCCESS:
						if (msg.arg2 == 14) {
							// key code 14 is not reported
							break;
						}
						PINKey pinKey = PINKey.KEY_UNKNOWN;
						// Codes 10 to 13 and 15 to 17 map to named keys; any other code, including
						// 0 to 9, is reported as KEY_UNKNOWN.
						switch (msg.arg2) {
							case 10:
								pinKey = PINKey.KEY_PIN;
								break;
							case 11:
								pinKey = PINKey.KEY_BACK;
								break;
							case 12:
								pinKey = PINKey.KEY_CANCEL;
								break;
							case 13:
								pinKey = PINKey.KEY_ENTER;
								break;
							case 15:
								pinKey = PINKey.KEY_CLEAR;
								break;
							case 16:
								pinKey = PINKey.KEY_ENTER_WITHOUT_PIN;
								break;
							case 17:
								pinKey = PINKey.KEY_ENTER_INVALID_PIN_LENGTH;
								break;
							default:
								break;
						}
						owner.invokeCallback("onPinEntryDetected", (Object) pinKey, new Class<?>[] { CSwiperController.PINKey.class }); // PIN_Key
						break;

					case DECODE_CARD_SUCCESS:
					case DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED:
					case DECODE_EPB_SUCCESS:
						owner.state = CSwiperControllerState.STATE_IDLE;
						owner.invokeCallback("onDecodeCompleted", (HashMap<String, String>) msg.obj, new Class<?>[] { HashMap.class }); // data
						break;
					case DECODE_KSN_SUCCESS:
						owner.state = CSwiperControllerState.STATE_IDLE;
						// A synchronous caller reads the KSN from the runner directly, so the
						// callback is skipped to avoid reporting it twice.
						if (!owner.awaitingResult) {
							owner.invokeCallback("onGetKsnCompleted", (String) msg.obj, new Class<?>[] { String.class }); // KSN
						}
						break;
					case NO_KSN_DETECTED:
					case DECODE_KSN_FAIL:
						owner.notifyError(-3, "");
						break;
					case DECODE_EXCHANGE_DATA_RESPONSE_SUCC:
						owner.handleExchangeDataResponse((HashMap<String, Object>) msg.obj); // response
						break;

					case NO_ACK_DETECTED:
					case DECODE_ACK_FAIL:
						owner.notifyError(-9, "");
						break;
					case FAIL_TO_START:
						owner.notifyError(-2, (String) msg.obj);
						break;
					case FAIL_TO_START_CARD_SWIPE:
						owner.notifyError(-7, "");
						break;
					case FAIL_TO_ENTER_PIN_ENTRY:
						owner.notifyError(-8, "");
						break;
					case ERROR:
						owner.notifyError(-1, (String) msg.obj);
						break;
					case INTERRUPTED:
						owner.notifyInterrupted();
						break;
					case DECODE_DEVICE_INFO_SUCCESS:
					case DECODE_BATTERY_VOLTAGE_SUCCESS:
						owner.state = CSwiperControllerState.STATE_IDLE;
						break;
					case INVALID_WORKING_KEYS:
						owner.notifyError(-6, "Invalid working key pair(s).");
						break;
					case WORKING_KEYS_RECEIVE_FAILED:
						owner.notifyError(-7, "");
						break;
					case NO_EXCHANGE_DATA_RESPONSE_DETECTED:
						owner.notifyError(-10, "");
						break;
					case NO_APDU_RESPONSE_DETECTED:
						owner.notifyError(-10, "");
						break;
					case DECODE_APDU_RESPONSE_SUCC:
						owner.handleApduResponse((String) msg.obj);
						break;
					case DECODE_APDU_RESPONSE_FAIL:
					case FAIL_TO_EXCHANGE_APDU:
					case DECODE_EXCHANGE_DATA_FAIL:
					case FAIL_TO_EXCHANGE_DATA:
						owner.notifyError(-10, "");
						break;
					case BATCH_EXCHANGE_APDU_SUCC:
						owner.handleBatchApduResponse((HashMap<Integer, String>) msg.obj);
						break;
					case DECODE_ENCRYPTED_DATA_SUCCESS:
						owner.handleEncryptDataResponse((HashMap<String, String>) msg.obj);
						break;
					case NO_ENCRYPTED_DATA_DETECTED:
						owner.notifyError(-11, "");
						break;
					case DECODE_ENCRYPTED_DATA_FAIL:
					case FAIL_TO_ENCRYPT_DATA:
						owner.notifyError(-11, "errno " + msg.arg2);
						break;
					case INVALID_INPUT_DATA:
						owner.notifyError(-6, "");
						break;
					default:
						break;
					}
				}
			}
			// Every message, including unknown ones, also goes to the base Handler.
			super.handleMessage(msg);
		}
	}

	/**
	 * Looks up the listener interface method by name and exact parameter types and invokes it with
	 * the single argument; any failure falls through to onError -1.
	 */
	private void invokeCallback(final String methodName, final Object parameter, final Class<?>[] parameterClasses) {
		CSwiperController.CSwiperStateChangedListener listener = this.stateListener;
		Method method = null;
		try {
			// The lookup uses the interface, so parameterClasses must match the declared signature
			// exactly, such as HashMap.class rather than a subtype.
			method = CSwiperController.CSwiperStateChangedListener.class.getMethod(methodName, parameterClasses);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		if (method != null && listener != null) {
			try {
				// Returns at once on success; a listener method that throws has its own exception
				// printed, and then onError is also reported.
				method.invoke(listener, parameter);
				return;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
				e.getTargetException().printStackTrace();
			}
		}
		// If there is no listener the failure is silent.
		if (this.stateListener != null) {
			this.stateListener.onError(-1, "Failed to invoke callback");
		}
	}

	/**
	 * Same lookup and fallback as invokeCallback, for listener methods that take no arguments.
	 */
	private void invokeVoidCallback(final String methodName) {
		CSwiperController.CSwiperStateChangedListener listener = this.stateListener;
		Method method = null;
		try {
			method = CSwiperController.CSwiperStateChangedListener.class.getMethod(methodName);
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		if (method != null && listener != null) {
			try {
				method.invoke(listener);
				return;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
				e.getTargetException().printStackTrace();
			}
		}
		if (this.stateListener != null) {
			this.stateListener.onError(-1, "Failed to invoke callback");
		}
	}
}
