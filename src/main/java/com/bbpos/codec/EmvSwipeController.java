/*
 * Connects a payment card reader to the app over two transports: audio commands built here and
 * sent through AudioTransmitter, or calls forwarded to a CalibrationListener while deviceActive is
 * set. Request methods check the mode, the deleted state, the headset and auto-config on the
 * caller's thread, then start a worker thread that blocks in ensureSessionReady until a session
 * key exists and then encodes a Command or calls the device. Replies come back through
 * handleResponse, dispatchCommand and the on... handlers, which post most caller callbacks to the
 * main handler. Static fields hold the session, the pending amount, the chunked upload buffers and
 * the batch APDU progress, so every instance shares them.
 */
package com.bbpos.codec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.codec.EmvDefinitions.AutoConfigError;
import com.bbpos.codec.EmvDefinitions.BatteryLevel;
import com.bbpos.codec.EmvDefinitions.CardStatus;
import com.bbpos.codec.EmvDefinitions.CheckCardMode;
import com.bbpos.codec.EmvDefinitions.ControllerMode;
import com.bbpos.codec.EmvDefinitions.DisplayMessage;
import com.bbpos.codec.EmvDefinitions.EmvCallback;
import com.bbpos.codec.EmvDefinitions.EmvOption;
import com.bbpos.codec.EmvDefinitions.EmvResult;
import com.bbpos.codec.EmvDefinitions.EncryptionMethod;
import com.bbpos.codec.EmvDefinitions.ErrorState;
import com.bbpos.codec.EmvDefinitions.KeySource;
import com.bbpos.codec.EmvDefinitions.KeyUsage;
import com.bbpos.codec.EmvDefinitions.NfcDataStatus;
import com.bbpos.codec.EmvDefinitions.NfcDetectResult;
import com.bbpos.codec.EmvDefinitions.PaddingMethod;
import com.bbpos.codec.EmvDefinitions.NdefReadMode;
import com.bbpos.codec.EmvDefinitions.TransactionStatus;
import com.bbpos.codec.EmvDefinitions.SessionError;
import com.bbpos.codec.EmvDefinitions.TerminalSettingStatus;
import com.bbpos.codec.EmvDefinitions.TransactionResult;
import com.bbpos.codec.EmvDefinitions.TransactionType;
import com.bbpos.codec.EmvDefinitions.VasResult;
import com.bbpos.codec.EmvDefinitions.VasTerminalMode;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.CalibrationListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Controller for a card reader that talks either over the headset audio jack or through a
 * CalibrationListener device. Nearly all state is static, so a new instance resets and takes over
 * the state of any earlier one, and the constructor clears every transaction and APDU field.
 */
class EmvSwipeController {
	/**
	 * Monitor used to hand a session response from the receive path to threads blocked in
	 * ensureSessionReady or checkDeviceHere. Every notify on it must follow the assignment of
	 * sessionKey, or the waiter reads a stale value.
	 */
	protected static final Object responseLock = new Object();
	/**
	 * Application context held statically, so system services and the plug receiver registration
	 * use it after the constructor returns. The constructor sets it, and the volume and receiver
	 * helpers depend on it being set.
	 */
	private static Context appContext;
	/**
	 * Handler created in the constructor. Every posted callback, the delayed volume steps and the
	 * device construction in startDeviceController run on its thread. Because
	 * startDeviceController busy-waits for that runnable, a thread that blocks must never be the
	 * one this handler runs on.
	 */
	private static Handler mainHandler;
	protected static byte[] configBytes = new byte[] {
		'C', 'B', '/', 'N', 'o', 'P', 'a' };
	/**
	 * Outgoing audio side. startTimeout sends a Command and refuses while one is in flight,
	 * enqueue sends status messages, and it tracks the code in flight that handleResponse and
	 * dispatchCommand compare against.
	 */
	private static AudioTransmitter commandQueue;
	/**
	 * Incoming audio side, which records and decodes replies. sendCommand zeroes its errorCount
	 * before each command. refreshAudioSettings rebuilds its decoder when the baud rate changes.
	 */
	private static AudioReceiver audioSession;
	/**
	 * Holds the commands received from the device, keyed by their last code. Most senders call
	 * clear before a new request, and dispatchCommand records every accepted incoming command
	 * here.
	 */
	private static TransmitBuffer transmitter;
	/**
	 * The registered plug receiver. It is null only after unregisterHeadsetReceiver, and
	 * ensureControllerActive treats that null as the deleted state. Most audio-mode guards read
	 * its plug state.
	 */
	private static HeadsetPlugReceiver headsetReceiver;
	/**
	 * The caller's listener. It is reached only from runnables posted to mainHandler, so caller
	 * code runs on that handler's thread and never on a worker thread.
	 */
	protected static EmvCallback callback;
	/**
	 * Non-null only in device mode. startDeviceController clears it and waits until the
	 * main-handler runnable sets it. The plug receiver, releaseController and
	 * deleteDeviceController release it and set it back to null.
	 */
	protected static CalibrationListener device;
	/**
	 * Whether the caller reports a reader as inserted. Plug and unplug callbacks reach the caller
	 * only while it is true, and switching it from false to true after a plug event triggers
	 * adjustVolume.
	 */
	private static boolean headsetInserted = false;
	/**
	 * Null until the device answers the session command. While null, every audio request first
	 * sends that command and blocks. startEmv compares it byte by byte against thresholds to pick
	 * a command layout.
	 */
	protected static byte[] sessionKey = null;
	/**
	 * True while requests are routed to the CalibrationListener in device rather than encoded as
	 * audio commands. Most public methods branch on it first.
	 */
	protected static boolean deviceActive = false;
	/**
	 * Set by startDeviceController when auto-config was running during the handover.
	 * onAutoConfigError consumes it to restart auto-config once. While it is set,
	 * shutdownAudioMode and releaseController skip ControllerConfig.activate, and requestStatus
	 * and sendRawData send nothing.
	 */
	protected static boolean autoConfigActive = false;
	/**
	 * True only inside the handover runnable of startDeviceController. shutdownAudioMode reads it
	 * to skip the OTA notice and keep the mode AUDIO.
	 */
	protected static boolean closing = false;
	/**
	 * Last auto-config progress seen in audio mode. startAutoConfig resets it to 0 before each
	 * run.
	 */
	protected static double autoConfigProgress = 0;
	/**
	 * Music stream volume read when the plug receiver is registered. unregisterHeadsetReceiver
	 * writes it back, so the volume changes made while the controller lives are undone on release.
	 */
	private static int originalVolume = 0;
	/**
	 * Set by markDisposed, for example on unplug. While it is true, handleResponse and
	 * dispatchCommand drop everything that arrives. The next sendCommand clears it, so a new
	 * request re-enables reply processing.
	 */
	private static boolean disposed = false;
	/**
	 * Number of applications last offered to the caller. selectApplication accepts only indexes in
	 * 0 to appListSize - 1, and -1 rejects every index.
	 */
	private static int appListSize = -1;
	/**
	 * Set when the device asked for an amount before one was stored. setAmount then starts the
	 * transaction as soon as a valid amount arrives.
	 */
	private static boolean amountRequested = false;
	/**
	 * Stored amount as a decimal string with a dot. setAmount or startEmv writes it,
	 * buildTransactionData reads it, and a sent transaction resets it to "0". The constructor and
	 * failed parses use "" instead, which encodes the same as "0".
	 */
	private static String amount = "0";
	private static String cashbackAmount = "0";
	/**
	 * Currency as four hex digits after padding. It is also the key into CodecUtils.tagCodes,
	 * which gives the number of decimals used when the amount is encoded.
	 */
	private static String currencyCode = "";
	/**
	 * Null means no amount is stored. onRequestSetAmount and the startEmv layouts test this field,
	 * not amount, to decide whether an amount block is sent.
	 */
	private static TransactionType transactionType = null;
	/**
	 * Terminal time bytes kept when startEmv falls back to command -122, whose payload has no room
	 * for the time.
	 */
	private static byte[] pendingTags = null;
	/**
	 * Data to encrypt, decoded once from hex. sendNextDataChunk sends it in 240-byte chunks, and
	 * in device mode it is passed whole to the device.
	 */
	private static byte[] dataBuffer;
	/**
	 * Index of the next 240-byte chunk. It is shared by data encryption and CAPK upload, so only
	 * one of those transfers can be in flight at a time.
	 */
	private static int chunkIndex = 0;
	/**
	 * TLV-encoded CAPK record built by updateCapk. sendNextCapkChunk sends it in 240-byte chunks,
	 * one per acknowledgement.
	 */
	private static byte[] capkBuffer;
	protected static List<byte[]> packetList;
	/**
	 * Cleared by sendApdu and set by sendApduWithPkcs7Padding just before each sends command 120.
	 * Both variants share that command code.
	 */
	protected static boolean exchangePending = false;
	/**
	 * Set when a status reply carries sub-code -16. Every other reply and every sendCommand clear
	 * it again.
	 */
	protected static boolean statusPending = false;
	/**
	 * The caller's batch table as given. Device mode hands it whole to batchExchangeApdu, and
	 * sendNextExtraApdu requires it to be non-null before sending extra commands.
	 */
	protected static Hashtable<Integer, String[]> apduTable;
	/**
	 * Extra commands taken from the parts after the third one of the last "15" entry, or null when
	 * the batch had none. onExtraApduResponse uses null to tell a single exchange from a batch.
	 */
	protected static String[] apduCommands;
	/**
	 * Table keys in ascending order. The response to apduPayloads[i] is stored in apduResults
	 * under apduKeys[i].
	 */
	private static int[] apduKeys;
	/**
	 * For each entry in key order, its type, 14-character field and hex data joined into one
	 * string. sendNextApdu hex-decodes it, so all three parts must be hex.
	 */
	private static String[] apduPayloads;
	/**
	 * Position in apduPayloads of the APDU awaiting a response. apduKeys and apduResults are
	 * indexed in the same order.
	 */
	private static int apduIndex = 0;
	/**
	 * Position in apduCommands of the next extra command, which is sent only after all batch
	 * payloads are answered.
	 */
	private static int extraApduIndex = 0;
	/**
	 * Responses collected by table key. Each batch gets a fresh table, and it is posted to the
	 * caller when the batch ends.
	 */
	private static Hashtable<Integer, String> apduResults;
	/**
	 * Chooses how the next card data reply is delivered: false sends the full TLV to
	 * onReturnEmvCardDataResult, true reduces it to a card number for onReturnEmvCardNumber.
	 */
	private static boolean maskPan = false;
	protected static final byte[] tagPrefixBytes = new byte[] {
		(byte) 0xE2,
		(byte) 0x98,
		(byte) 0xE2,
		0x31
	};

	/**
	 * The only instance field: the link mode. It is NONE until startAudio or
	 * startAudioWithSessionKey, and most request methods refuse to work in NONE with
	 * COMM_LINK_UNINITIALIZED.
	 */
	private ControllerMode currentMode = ControllerMode.NONE;
	private static final String CLASS_NAME = EmvSwipeController.class.getName();

	/**
	 * The body is empty, so every logDebug call in this class only builds its message string and
	 * writes nothing.
	 */
	private void logDebug(String message) {
	}

	/**
	 * Wiring order matters: CodecUtils and ControllerConfig receive this instance and the new audio
	 * objects before the headset receiver is registered, because plug events may call back into
	 * them immediately.
	 */
	protected EmvSwipeController(Context context, EmvCallback emvCallback) {
		appContext = context.getApplicationContext();
		callback = emvCallback;
		// Called before the audio objects exist, so the null checks inside skip the decoder and
		// track resets on the first run.
		this.refreshAudioSettings(false);
		DebugLog.initLog();
		// CodecUtils reaches the controller through this static field, so the newest instance
		// replaces any earlier one there.
		CodecUtils.controller = this;
		// A Handler built with no arguments binds to the looper of the constructing thread, so the
		// constructor must run on a thread that has a looper. All posted callbacks are delivered
		// on that thread.
		mainHandler = new Handler();
		commandQueue = new AudioTransmitter(this, context);
		audioSession = new AudioReceiver(this);
		transmitter = new TransmitBuffer(this);
		// Every session, transaction, chunk and batch field is static, so each one is reset here
		// to drop values left by an earlier instance.
		sessionKey = null;
		deviceActive = false;
		autoConfigActive = false;
		autoConfigProgress = 0.0D;
		disposed = false;
		headsetInserted = false;
		appListSize = -1;
		amountRequested = false;
		// Amounts start as "" here, while sent transactions reset them to "0".
		// buildTransactionData encodes both as zero: "" has no dot, so its integer part is padded
		// to "0000000000" plus fraction "00", the same as "0".
		amount = "";
		cashbackAmount = "";
		currencyCode = "";
		transactionType = null;
		pendingTags = null;
		dataBuffer = null;
		chunkIndex = 0;
		packetList = null;
		exchangePending = false;
		statusPending = false;
		apduTable = null;
		apduCommands = null;
		apduKeys = null;
		apduPayloads = null;
		apduIndex = 0;
		extraApduIndex = 0;
		apduResults = null;
		maskPan = false;
		// ControllerConfig is given this instance as its callback and the new audio objects as its
		// connection and route handlers. Auto-config can then drive the link and report back.
		ControllerConfig.callback = this;
		ControllerConfig.connectionState = commandQueue;
		ControllerConfig.audioRouteHandler = audioSession;
		ControllerConfig.appContext = context;
		this.registerHeadsetReceiver();
	}

	// Compares two byte arrays as unsigned values over the length of the first one
	private static int memcmp(byte[] first, byte[] second) {
		// A null first array compares as smaller. startEmv therefore picks its oldest layout when
		// no session key is set.
		if(first == null) {
			return -1;
		}
		// Only the first array's length is walked. The session thresholds are three bytes each.
		// Example: 07 0A 00 against 07 09 63 returns 1 at the second byte, since 0x0A is above
		// 0x09.
		for(int index = 0; index < first.length; ++index) {
			// Masking with 255 compares bytes as values 0 to 255, so 0x80 ranks above 0x7F instead
			// of below it as a signed byte would.
			if((first[index] & 255) > (second[index] & 255)) {
				return 1;
			}

			if((first[index] & 255) < (second[index] & 255)) {
				return -1;
			}
		}

		return 0;
	}

	/**
	 * Reapplies ControllerConfig with the given busy state. The decoder is rebuilt only when
	 * baud rate changed, and the audio track only when the channel swap changed, so unchanged
	 * settings cost nothing.
	 */
	private void refreshAudioSettings(boolean busyState) {
		// The current values are read before the reload so that the two checks below see only what
		// the reload changed.
		int previousBaudRate = ControllerConfig.baudRate;
		boolean previousSessionFlag = ControllerConfig.swapped;
		ControllerConfig.reloadSettings(busyState);
		// The null checks matter on the first call from the constructor, which runs before the
		// audio objects are created.
		if(audioSession != null && previousBaudRate != ControllerConfig.baudRate) {
			audioSession.initDecoder();
		}

		if(commandQueue != null && previousSessionFlag != ControllerConfig.swapped) {
			commandQueue.resetAudioTrack();
		}

	}

	/**
	 * Unregisters any earlier receiver first, so a second construction does not leave two
	 * receivers reacting to each plug event. It also records the current music stream volume so
	 * unregisterHeadsetReceiver can restore it.
	 */
	private void registerHeadsetReceiver() {
		if(headsetReceiver != null) {
			try {
				appContext.unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
			}
		}

		// Every volume call in this class uses the music stream.
		originalVolume = ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
		IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
		// The new receiver holds this instance, which stays reachable until the receiver is
		// unregistered.
		headsetReceiver = new HeadsetPlugReceiver(this);
		appContext.registerReceiver(headsetReceiver, filter);
	}

	/**
	 * Restores the volume saved at registration. Setting headsetReceiver to null marks the
	 * controller deleted for ensureControllerActive.
	 */
	private void unregisterHeadsetReceiver() {
		// An exception from unregistering, such as for a receiver that is not registered, is
		// ignored so the volume is still restored.
		try {
			appContext.unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
		}

		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// Flag 0 restores the volume without showing the system volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		this.logDebug("[unregisterHeadsetPlugReceiver] setStreamVolume originalVolume : " + originalVolume);
		headsetReceiver = null;
	}

	/**
	 * A null receiver means releaseController already ran. The mode is reset before throwing so
	 * later mode checks report an uninitialized link.
	 */
	private void ensureControllerActive() {
		if(headsetReceiver == null) {
			this.resetMode();
			throw new IllegalStateException("EmvSwipeController has been deleted already");
		}
	}

	/**
	 * Drives the music stream to max minus ControllerConfig.step, which is the level the
	 * audio link works at, except on the per-model paths. When the first set does not hold, a
	 * second attempt is posted with FLAG_SHOW_UI.
	 */
	private void adjustVolume() {
		// Declared final so the posted runnables below can use the same manager.
		final AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// One specific device model is first set to volume 0, whichever branch below then runs.
		if(Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			this.logDebug("[adjustVolume] setStreamVolume : 0 (1)");
		}

		// With delayed volume enabled, the set waits 300 ms on the main handler, presumably for
		// the route change after plugging to settle.
		if(ControllerConfig.useDelayedVolume) {
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					// The level is computed when the runnable runs, so a step changed during the
					// 300 ms delay is used.
					int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerConfig.step;
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
					EmvSwipeController.this.logDebug("[adjustVolume] setStreamVolume : " + volume + " (2)");
					// A read-back that differs from the requested level means the change did not
					// hold. One retry is posted, this time with FLAG_SHOW_UI.
					if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerConfig.step) {
						EmvSwipeController.mainHandler.post(new Runnable() {
							public void run() {
								int retryVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerConfig.step;
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, retryVolume, AudioManager.FLAG_SHOW_UI);
								EmvSwipeController.this.logDebug("[adjustVolume] setStreamVolume : " + retryVolume + " (3)");
							}
						});
					}

				}
			}, 300L);
		} else if(Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			// For one other specific model the link level is volume 0, not max minus step, with
			// the same retry when the read-back differs.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			this.logDebug("[adjustVolume] setStreamVolume : 0 (4)");
			if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				mainHandler.post(new Runnable() {
					public void run() {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
						EmvSwipeController.this.logDebug("[adjustVolume] setStreamVolume : 0 (5)");
					}
				});
			}
		} else {
			// Example: a stream maximum of 15 and a step of 2 give volume 13. If the stream then
			// reads anything else, one retry is posted with the volume UI shown.
			int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerConfig.step;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			this.logDebug("[adjustVolume] setStreamVolume : " + volume + " (6)");
			if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerConfig.step) {
				mainHandler.post(new Runnable() {
					public void run() {
						int retryVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - ControllerConfig.step;
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, retryVolume, AudioManager.FLAG_SHOW_UI);
						EmvSwipeController.this.logDebug("[adjustVolume] setStreamVolume : " + retryVolume + " (7)");
					}
				});
			}
		}

	}

	/**
	 * Switches from audio mode to a CalibrationListener device. Construction happens on the main
	 * handler, and the calling thread busy-waits in 10 ms steps until the listener reports back,
	 * then sleeps a further 500 ms. It must therefore never be called on the main thread, or the
	 * posted runnable can never run and the wait never ends.
	 */
	protected void startDeviceController(final Hashtable<String, String> settings) {
		// Cleared first so the wait loop below cannot end early on a device left over from an
		// earlier handover.
		device = null;
		// The wait loop below polls this listener's reconnectNeeded flag, which the listener sets
		// once the device controller reports back.
		final DeviceListener listener = new DeviceListener(this);
		mainHandler.post(new Runnable() {
			public void run() {
				// An auto-config run in progress is flagged so that the device can restart it when
				// onAutoConfigError arrives.
				if(ControllerConfig.enabled) {
					EmvSwipeController.autoConfigActive = true;
				}

				// closing stays true during shutdownAudioMode so that it neither aborts an OTA nor
				// resets the mode while the handover is in progress.
				EmvSwipeController.closing = true;
				// shutdownAudioMode stops audio output and recording. Because closing is true it
				// keeps the mode AUDIO and sends no OTA notice. Because autoConfigActive was set
				// just above whenever auto-config is enabled, ControllerConfig.activate is skipped
				// inside.
				EmvSwipeController.this.shutdownAudioMode();
				EmvSwipeController.closing = false;
				// From here on, requests are routed to the device instead of being encoded as
				// audio commands.
				EmvSwipeController.deviceActive = true;
				EmvSwipeController.device = new CalibrationListener(EmvSwipeController.appContext, listener);
				EmvSwipeController.device.setDetectionEnabled(true);
				EmvSwipeController.device.startConnection(settings);
				// A stored device name is forwarded as its auto-config profile. An empty name
				// keeps the device's defaults.
				if(!ControllerConfig.lastMessage.equals("")) {
					EmvSwipeController.device.setAutoConfig(ControllerConfig.lastMessage);
				}

			}
		});

		// Wait until the device controller has been created and reports back
		while(device == null || !listener.reconnectNeeded) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		try {
			// The method returns only after a further 500 ms once the listener has reported.
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every audio command goes through here. It clears the receiver error count and the disposed
	 * flag so that responses to this command are processed, and returns false when the transmitter
	 * is still occupied.
	 */
	protected boolean sendCommand(Command command) {
		// Zeroing errorCount starts the receiver's error tally fresh for the replies to this
		// command.
		audioSession.errorCount = 0;
		statusPending = false;
		disposed = false;
		return commandQueue.startTimeout(command);
	}

	/**
	 * Queues a status message with sub-code 0 for the given code.
	 */
	protected void sendSimpleCommand(byte code) {
		commandQueue.enqueue(new StatusMessage(code, (byte) 0));
	}

	/**
	 * Same as sendSimpleCommand but with sub-code -14. handleResponse answers that same sub-code
	 * from the device with resendCurrent.
	 */
	protected void sendAltCommand(byte code) {
		commandQueue.enqueue(new StatusMessage(code, (byte) -14));
	}

	/**
	 * Dispatches a status reply by sub-code. During auto-config only a -12 triggers a resend.
	 * Otherwise: -16 marks a status as pending, -14 resends, -15 completes a session handshake or
	 * reports an unavailable command, -13 is a timeout, -11 and -10 report a low battery, and -12
	 * is ignored.
	 */
	protected void handleResponse(StatusMessage response) {
		// Every reply clears the pending flag first. Only a -16 sets it again below.
		statusPending = false;
		// After markDisposed, such as on unplug, late replies are dropped until the next
		// sendCommand.
		if(!disposed) {
			// While auto-config runs, every sub-code other than -12 is ignored, and commandQueue
			// is not told that the command ended.
			if(ControllerConfig.enabled) {
				if(response.getSubCode() == -12) {
					commandQueue.resendCurrent();
				}

			} else {
				if(response.getSubCode() == -16) {
					statusPending = true;
				} else if(response.getSubCode() == -14) {
					commandQueue.resendCurrent();
				} else if(response.getSubCode() == -15) {
					// A -15 received with no session yet still ends the handshake. A placeholder
					// key is set so waiters in ensureSessionReady proceed instead of blocking
					// forever.
					if(sessionKey == null) {
						commandQueue.handleResponse(response);
						sessionKey = CodecUtils.hexToBytes("000000");
						synchronized(responseLock) {
							responseLock.notify();
						}
					} else if(commandQueue.getCurrentCode() == response.getCode()) {
						this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
						commandQueue.handleResponse(response);
					}
				} else if(response.getSubCode() == -13) {
					this.onError(ErrorState.TIMEOUT, "");
					commandQueue.handleResponse(response);
				} else if(response.getSubCode() != -12) {
					if(response.getSubCode() == -11) {
						this.onBatteryLow(BatteryLevel.LOW);
						commandQueue.handleResponse(response);
						// Codes 122, 126 and 104 are check card, cancel check card and CAPK chunk.
						// The 104 case sends the next chunk, which paces the CAPK upload one
						// acknowledgement at a time.
						if(response.getCode() == 122) {
							this.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
						} else if(response.getCode() == 126) {
							this.onReturnCancelCheckCardResult(true);
						} else if(response.getCode() == 104) {
							this.sendNextCapkChunk();
						}
					} else if(response.getSubCode() == -10) {
						this.onBatteryLow(BatteryLevel.CRITICALLY_LOW);
						commandQueue.handleResponse(response);
					} else {
						// Any other sub-code is a normal acknowledgement. The command ends, and
						// the same three codes get the same follow-up as in the low-battery
						// branch.
						commandQueue.handleResponse(response);
						if(response.getCode() == 122) {
							this.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
						} else if(response.getCode() == 126) {
							this.onReturnCancelCheckCardResult(true);
						} else if(response.getCode() == 104) {
							this.sendNextCapkChunk();
						}
					}
				}

			}
		}
	}

	/**
	 * Sends the stored amount as command 4 on a worker thread, then clears the stored values so
	 * the same amount is never sent twice.
	 */
	protected void startTransaction() {
		// Only the plug state and auto-config are checked here. setAmount or startEmv has already
		// validated the stored values this sends.
		if(!headsetReceiver.isHeadsetPlugged()) {
			this.onNoDeviceDetected();
		} else if(ControllerConfig.enabled) {
			this.onError(ErrorState.DEVICE_BUSY, "");
		} else {
			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						EmvSwipeController.this.sendCommand(new Command((byte) 4, EmvSwipeController.this.buildTransactionData()));
						EmvSwipeController.amount = "0";
						EmvSwipeController.cashbackAmount = "0";
						EmvSwipeController.transactionType = null;
						EmvSwipeController.currencyCode = "";
						EmvSwipeController.amountRequested = false;
					}
				}
			})).start();
		}
	}

	/**
	 * Encodes the stored amount as 6 BCD bytes of amount, 6 of cashback, 2 of currency, then one
	 * transaction type byte. For example "12.5" with 2 decimals becomes "0000000012" + "50" =
	 * 000000001250. An unknown currency defaults to 2 decimals, and a null type yields only an
	 * empty array.
	 */
	protected byte[] buildTransactionData() {
		// The four statics are read once into locals, and the whole block is built from those
		// values.
		String amountText = amount;
		String cashbackText = cashbackAmount;
		String currency = currencyCode;
		TransactionType type = transactionType;
		int decimals = 2;
		// tagCodes maps the four-digit currency to its number of decimals. Example: with 0
		// decimals the integer part is padded to 12 digits and the fraction loop adds nothing, so
		// "5" becomes "000000000005".
		if(CodecUtils.tagCodes.containsKey(currency)) {
			decimals = CodecUtils.tagCodes.get(currency).intValue();
		}

		// Only the first dot splits the amount. The patterns in setAmount and startEmv allow at
		// most one.
		int dotIndex = amountText.indexOf(".");
		String amountFraction = "";
		String amountInteger;
		if(dotIndex != -1) {
			amountInteger = amountText.substring(0, dotIndex);
			amountFraction = amountText.substring(dotIndex + 1);
		} else {
			amountInteger = amountText;
		}

		// Pads the integer part to 12 - decimals digits so that integer and fraction always total
		// 12 digits, which is 6 bytes. An integer part already longer than that is not cut, and
		// the field grows.
		while(amountInteger.length() < 12 - decimals) {
			amountInteger = "0" + amountInteger;
		}

		// A short fraction is padded on the right, so "12.5" with 2 decimals gets fraction "50",
		// not "05".
		while(amountFraction.length() < decimals) {
			amountFraction = amountFraction + "0";
		}

		// hexToBytes reads the decimal digits as nibbles, so each byte holds two decimal digits:
		// "000000001250" becomes 00 00 00 00 12 50.
		byte[] amountBytes = CodecUtils.hexToBytes(amountInteger + amountFraction);
		int cashbackDotIndex = cashbackText.indexOf(".");
		String cashbackFraction = "";
		String cashbackInteger;
		if(cashbackDotIndex != -1) {
			cashbackInteger = cashbackText.substring(0, cashbackDotIndex);
			cashbackFraction = cashbackText.substring(cashbackDotIndex + 1);
		} else {
			cashbackInteger = cashbackText;
		}

		while(cashbackInteger.length() < 12 - decimals) {
			cashbackInteger = "0" + cashbackInteger;
		}

		while(cashbackFraction.length() < decimals) {
			cashbackFraction = cashbackFraction + "0";
		}

		byte[] cashbackBytes = CodecUtils.hexToBytes(cashbackInteger + cashbackFraction);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// After setAmount pads it to four hex digits, the currency gives exactly two bytes here.
		byte[] currencyBytes = CodecUtils.hexToBytes(currency);
		// The branches write the same amount, cashback and currency bytes and differ only in the
		// trailing type byte: goods 4, services 8, cashback 2, inquiry 6, transfer 16, payment 18,
		// refund 20.
		if(type == TransactionType.GOODS) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(4);
		} else if(type == TransactionType.SERVICES) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(8);
		} else if(type == TransactionType.CASHBACK) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(2);
		} else if(type == TransactionType.INQUIRY) {
			// An inquiry carries zero amount and zero cashback whatever was stored.
			stream.write(new byte[]{0, 0, 0, 0, 0, 0}, 0, 6);
			stream.write(new byte[]{0, 0, 0, 0, 0, 0}, 0, 6);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(6);
		} else if(type == TransactionType.TRANSFER) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(16);
		} else if(type == TransactionType.PAYMENT) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(18);
		} else if(type == TransactionType.REFUND) {
			stream.write(amountBytes, 0, amountBytes.length);
			stream.write(cashbackBytes, 0, cashbackBytes.length);
			stream.write(currencyBytes, 0, currencyBytes.length);
			stream.write(20);
		}

		return stream.toByteArray();
	}

	/**
	 * Sends dataBuffer in 240-byte chunks. A 500-byte buffer goes out as 240, 240 and 20 bytes
	 * with a chunk count of 3. When chunkIndex has passed the end, chunkLength is zero or negative
	 * and nothing is sent.
	 */
	protected void sendNextDataChunk(final Hashtable<String, Object> options) {
		final int chunkLength;
		// Example: with 500 bytes and chunkIndex 2, 480 + 240 is above 500, so the last chunk is
		// 500 - 480 = 20 bytes.
		if(chunkIndex * 240 + 240 > dataBuffer.length) {
			chunkLength = dataBuffer.length - chunkIndex * 240;
		} else {
			chunkLength = 240;
		}

		if(chunkLength > 0) {
			// The chunk is copied on the calling thread, using chunkIndex as it is now. The worker
			// increments chunkIndex only when it writes the header.
			final byte[] chunk = new byte[chunkLength];
			System.arraycopy(dataBuffer, chunkIndex * 240, chunk, 0, chunkLength);
			(new Thread(new Runnable() {
				public void run() {
					// Sessions are awaited on a worker thread because ensureSessionReady blocks on
					// responseLock.
					if(EmvSwipeController.this.ensureSessionReady()) {
						if(EmvSwipeController.deviceActive) {
							// In device mode the whole buffer or the option table goes to
							// encryptData in one call. The enum options are translated to the
							// device's types in place, which mutates the caller's table.
							if(options != null) {
								try {
									if(options.containsKey("encryptionMethod")) {
										options.put("encryptionMethod", CodecUtils.toCryptoAlgorithm((EncryptionMethod) options.get("encryptionMethod")));
									}

									if(options.containsKey("encryptionKeySource")) {
										options.put("encryptionKeySource", CodecUtils.toKeyMode((KeySource) options.get("encryptionKeySource")));
									}

									if(options.containsKey("encryptionPaddingMethod")) {
										options.put("encryptionPaddingMethod", CodecUtils.toPaddingScheme((PaddingMethod) options.get("encryptionPaddingMethod")));
									}

									if(options.containsKey("keyUsage")) {
										options.put("keyUsage", CodecUtils.toKeyType((KeyUsage) options.get("keyUsage")));
									}

									EmvSwipeController.device.encryptDataWithSettings(options);
								} catch (Exception e) {
									e.printStackTrace();
									EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "");
								}
							} else {
								// With no options, only the raw bytes go to the device under
								// "data", and everything else is left to the device's defaults.
								Hashtable request = new Hashtable<>();
								request.put("data", EmvSwipeController.dataBuffer);
								EmvSwipeController.device.encryptDataWithSettings(request);
							}

						} else {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// stateByte leads the payload, as it does in most audio commands built
							// in this class.
							stream.write(ControllerConfig.stateByte);
							// Header is the device id, the total chunk count, then the 1-based
							// number of this chunk. The pre-increment makes the first chunk number
							// 1 and advances chunkIndex for the next call.
							stream.write((int) Math.ceil(EmvSwipeController.dataBuffer.length / 240.0));
							stream.write(++EmvSwipeController.chunkIndex);
							stream.write(chunk, 0, chunkLength);
							EmvSwipeController.transmitter.clear();
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 66, stream.toByteArray()))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}
						}
					}
				}
			})).start();
		}
	}

	/**
	 * Same chunking as sendNextDataChunk, but for capkBuffer with command 104. Each
	 * acknowledgement with code 104 in handleResponse triggers the next call, until chunkLength
	 * reaches zero.
	 */
	protected void sendNextCapkChunk() {
		// Same bounds rule as for data: a 241-byte record gives chunks of 240 and 1 byte, and a
		// third call computes -239 and sends nothing.
		final int chunkLength;
		if(chunkIndex * 240 + 240 > capkBuffer.length) {
			chunkLength = capkBuffer.length - chunkIndex * 240;
		} else {
			chunkLength = 240;
		}

		if(chunkLength > 0) {
			final byte[] chunk = new byte[chunkLength];
			System.arraycopy(capkBuffer, chunkIndex * 240, chunk, 0, chunkLength);
			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						if(EmvSwipeController.deviceActive) {
							// This branch is reached only if the link switched to device mode
							// mid-upload, because updateCapk sends device-mode records directly.
							EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
						} else {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							stream.write(ControllerConfig.stateByte);
							stream.write((int) Math.ceil(EmvSwipeController.capkBuffer.length / 240.0));
							stream.write(++EmvSwipeController.chunkIndex);
							stream.write(chunk, 0, chunkLength);
							EmvSwipeController.transmitter.clear();
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 104, stream.toByteArray()))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}

						}
					}
				}
			})).start();
		}
	}

	/**
	 * Sends apduPayloads[apduIndex] as command 118, with the length as two big-endian bytes after
	 * a fixed header. In device mode the whole table is passed to batchExchangeApdu at once, and
	 * the per-item stepping is not used.
	 */
	protected void sendNextApdu() {
		// The guards apply only in audio mode. In device mode the table goes straight to the
		// device.
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}

			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}

		(new Thread(new Runnable() {
			public void run() {
				if(EmvSwipeController.this.ensureSessionReady()) {
					if(EmvSwipeController.deviceActive) {
						EmvSwipeController.device.batchExchangeApdu(apduTable);
					} else {
						EmvSwipeController.transmitter.clear();
						// An entry that is not hex is reported with INPUT_INVALID. The batch stops
						// there and no results reach the caller.
						if(!CodecUtils.isHexString(apduPayloads[apduIndex])) {
							EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
						} else {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							byte[] payload = CodecUtils.hexToBytes(apduPayloads[apduIndex]);
							stream.write(ControllerConfig.stateByte);
							// The bytes 33, 255, 0, 0 form a fixed header before the length. The
							// extra-command path sends 27 in place of 33 and is otherwise the same
							// frame.
							stream.write(33);
							stream.write(255);
							stream.write(0);
							stream.write(0);
							// Length high byte then low byte, so payloads of up to 65535 bytes are
							// representable.
							stream.write(payload.length >> 8 & 255);
							stream.write(payload.length & 255);
							stream.write(payload, 0, payload.length);
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 118, stream.toByteArray()))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}

						}
					}
				}
			}
		})).start();
	}

	/**
	 * After the batch, runs the extra commands taken from the entry whose first field is "15", one
	 * per response. When none remain, or there is no table, the collected results are returned.
	 */
	protected void sendNextExtraApdu() {
		// Extra commands exist only when a "15" entry had more than three parts. Without any, the
		// results collected so far are returned at once.
		if(apduTable != null && apduCommands != null && extraApduIndex < apduCommands.length) {
			if(!deviceActive) {
				this.ensureControllerActive();
				if(!headsetReceiver.isHeadsetPlugged()) {
					this.onNoDeviceDetected();
					return;
				}

				if(ControllerConfig.enabled) {
					this.onError(ErrorState.DEVICE_BUSY, "");
					return;
				}
			}

			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						EmvSwipeController.transmitter.clear();
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						if(!CodecUtils.isHexString(apduCommands[extraApduIndex])) {
							EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
						} else {
							// The index advances only once the command is valid hex, so an invalid
							// command is reported and the sequence stops there.
							byte[] payload = CodecUtils.hexToBytes(apduCommands[extraApduIndex++]);
							stream.write(ControllerConfig.stateByte);
							// 27 in place of the batch path's 33 marks this as an extra command.
							// The length and payload follow in the same layout.
							stream.write(27);
							stream.write(255);
							stream.write(0);
							stream.write(0);
							stream.write(payload.length >> 8 & 255);
							stream.write(payload.length & 255);
							stream.write(payload, 0, payload.length);
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 118, stream.toByteArray()))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}

						}
					}
				}
			})).start();
		} else {
			this.onReturnViposBatchExchangeApduResult(apduResults);
		}
	}

	/**
	 * Stores each response under its table key and moves on. After the last payload, a response
	 * not ending in 9000 (the success status word) ends the batch, and a success continues with
	 * the extra commands.
	 */
	protected void onApduResponse(String response) {
		// Example with keys 1 and 2: the reply to the first payload goes under key 1 and
		// sendNextApdu sends the second, then the reply to that goes under key 2, apduIndex
		// reaches 2 and the batch ends.
		apduResults.put(apduKeys[apduIndex], response);
		++apduIndex;
		if(apduIndex < apduPayloads.length) {
			this.sendNextApdu();
		}

		if(apduIndex >= apduPayloads.length) {
			apduResults.put(apduKeys[apduIndex - 1], response);
			if(!response.endsWith("9000")) {
				this.onReturnViposBatchExchangeApduResult(apduResults);
			} else {
				this.sendNextExtraApdu();
			}
		}

	}

	/**
	 * Replies to the extra commands land here while apduCommands is set, and each success sends
	 * the next one. Without extra commands the reply is a single exchange and goes straight to the
	 * caller.
	 */
	protected void onExtraApduResponse(String response) {
		if(apduCommands != null) {
			// Extra command responses overwrite the result of the last batch key, so only the
			// latest response survives under it.
			apduResults.put(apduKeys[apduIndex - 1], response);
			if(!response.endsWith("9000")) {
				this.onReturnViposBatchExchangeApduResult(apduResults);
			} else {
				this.sendNextExtraApdu();
			}
		} else {
			this.onReturnViposExchangeApduResult(response);
		}
	}

	/**
	 * Blocks the calling thread until a session exists, sending the session command first if
	 * needed. It returns false when the send was refused or when the wake-up came from a
	 * COMM_ERROR without a session. It must not run on the main thread, which delivers the
	 * callbacks.
	 */
	protected boolean ensureSessionReady() {
		if(sessionKey == null) {
			// The session request carries stateByte, 0 and -6. setSessionKey, a -15 reply without
			// a session, or a COMM_ERROR ends the wait below.
			if(!this.sendCommand(new Command((byte) 80, new byte[]{ControllerConfig.stateByte, 0, -6}))) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return false;
			}

			synchronized(responseLock) {
				try {
					// A key that came before the wait is not waited for. Any notify on
					// responseLock, including the one from onError, releases the wait. The
					// sessionKey check below decides the outcome.
					if(sessionKey == null) {
						responseLock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}

		return sessionKey != null;
	}

	/**
	 * Sends command 8 like requestDeviceStatus but without the mode and deleted checks. It returns
	 * true as soon as the worker starts, so the send itself may still fail.
	 */
	protected boolean requestStatus() {
		if(!headsetReceiver.isHeadsetPlugged()) {
			this.onNoDeviceDetected();
			return false;
		} else {
			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						// While autoConfigActive is set, no command is sent. If ControllerConfig
						// is still enabled, the command in flight is cleared and
						// ControllerConfig.activate is called.
						if(EmvSwipeController.autoConfigActive) {
							if(ControllerConfig.enabled) {
								EmvSwipeController.commandQueue.clearCurrentCommand();
								ControllerConfig.activate();
							}

						} else {
							EmvSwipeController.transmitter.clear();
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 8, new byte[]{ControllerConfig.stateByte}))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}

						}
					}
				}
			})).start();
			return true;
		}
	}

	/**
	 * Sends the bytes after stateByte as command 74, with the same plug check, return value and
	 * auto-config branch as requestStatus.
	 */
	protected boolean sendRawData(final byte[] data) {
		if(!headsetReceiver.isHeadsetPlugged()) {
			this.onNoDeviceDetected();
			return false;
		} else {
			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						if(EmvSwipeController.autoConfigActive) {
							if(ControllerConfig.enabled) {
								EmvSwipeController.commandQueue.clearCurrentCommand();
								ControllerConfig.activate();
							}

						} else {
							EmvSwipeController.transmitter.clear();
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							stream.write(ControllerConfig.stateByte);
							stream.write(data, 0, data.length);
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 74, stream.toByteArray()))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}

						}
					}
				}
			})).start();
			return true;
		}
	}

	/**
	 * Stores the session key reported by the device, refreshes the audio settings, and wakes one
	 * thread waiting in ensureSessionReady.
	 */
	protected void setSessionKey(byte[] key) {
		sessionKey = key;
		// Settings are reloaded before the notify, so the woken thread resumes with the decoder
		// and track already matching them.
		this.refreshAudioSettings(false);
		synchronized(responseLock) {
			// notify wakes a single thread. Any other thread blocked in ensureSessionReady stays
			// blocked until a later notify on responseLock.
			responseLock.notify();
		}
	}

	/**
	 * Records a command received from the device. Code 78 is ignored while another command is in
	 * flight. A new code or sub-code 0 ends the current command, and repeats of the same code are
	 * only recorded.
	 */
	protected void dispatchCommand(Command command) {
		if(!disposed) {
			// Code 78 arriving while any command is in flight is dropped before it can clear that
			// command.
			if(command.getCode() == 78 && commandQueue.getCurrentCode() != -1) {
				return;
			}

			// Example: after code 44 is recorded, another 44 with a nonzero sub-code is only
			// recorded, while a 44 with sub-code 0, or any other code, first ends the command in
			// flight.
			if(transmitter.getLastCode() != command.getCode() || command.getSubCode() == 0) {
				commandQueue.clearCurrentCommand();
			}

			transmitter.record(command);
		}
	}

	/**
	 * Like most handlers below, this writes a log line and then posts the callback, so the caller
	 * runs on the main handler's thread.
	 */
	protected void onWaitingForCard(final CheckCardMode checkCardMode) {
		DebugLog.writeToLogFile("[EmvSwipe] [onWaitingForCard] checkCardMode : " + checkCardMode);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onWaitingForCard(checkCardMode);
			}
		});
	}

	protected void onOnlineDataDetected() {
		DebugLog.writeToLogFile("[EmvSwipe] [onOnlineProcessDataDetected]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onOnlineProcessDataDetected();
			}
		});
	}

	protected void onBatchDataDetected() {
		DebugLog.writeToLogFile("[EmvSwipe] [onBatchDataDetected]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onBatchDataDetected();
			}
		});
	}

	protected void onReversalDataDetected() {
		DebugLog.writeToLogFile("[EmvSwipe] [onReversalDataDetected]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReversalDataDetected();
			}
		});
	}

	/**
	 * Delegates with null data, so the caller gets the status and no decoded fields.
	 */
	protected void onReturnCheckCardResult(CardStatus cardStatus) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		this.onReturnCheckCardResultWithData(cardStatus, null);
	}

	protected void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnEncryptPinResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnEncryptPinResult(isSuccess, data);
			}
		});
	}

	protected void onReturnEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnEncryptDataResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnEncryptDataResult(isSuccess, data);
			}
		});
	}

	protected void onReturnCheckCardResultWithData(final CardStatus cardStatus, final Hashtable<String, String> decodeData) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}

	protected void onReturnCancelCheckCardResult(final boolean isSuccess) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnCancelCheckCardResult(isSuccess);
			}
		});
	}

	/**
	 * Delegates with an empty KSN string.
	 */
	protected void onReturnStartEmvResult(EmvResult result) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnStartEmvResult] result : " + result);
		this.onReturnStartEmvResultWithKsn(result, "");
	}

	protected void onReturnStartEmvResultWithKsn(final EmvResult result, final String ksn) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnStartEmvResult] result : " + result);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnStartEmvResultWithKsn(result, ksn);
			}
		});
	}

	/**
	 * During auto-config this reply ends the command in flight and signals ControllerConfig's
	 * waiters with true, and the caller does not see it.
	 */
	protected void onReturnDeviceInfo(final Hashtable<String, String> deviceInfo) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfo);
		if(ControllerConfig.enabled) {
			commandQueue.clearCurrentCommand();
			ControllerConfig.signalWaiters(true);
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					EmvSwipeController.callback.onReturnDeviceInfo(deviceInfo);
				}
			});
		}
	}

	protected void onReturnCapkList(final List<Capk> capkList) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnCAPKList] capkList : " + capkList);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnCapkList(capkList);
			}
		});
	}

	protected void onReturnCapkDetail(final Capk capk) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnCAPKDetail] capk : " + capk);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnCapkDetail(capk);
			}
		});
	}

	protected void onReturnCapkLocation(final String location) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnCAPKLocation] location : " + location);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnCapkLocation(location);
			}
		});
	}

	protected void onReturnUpdateCapkResult(final boolean isSuccess) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnUpdateCapkResult(isSuccess);
			}
		});
	}

	protected void onReturnEmvReportList(final Hashtable<String, String> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnEmvReportList]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnEmvReportList(data);
			}
		});
	}

	protected void onReturnEmvReport(final String tlv) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnEmvReport]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnEmvReport(tlv);
			}
		});
	}

	protected void onReturnTransactionResult(final TransactionResult result, final Hashtable<String, String> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnTransactionResult] transResult : " + result);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnTransactionResult(result, data);
			}
		});
	}

	protected void onReturnBatchData(final String tlv) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnBatchData]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnBatchData(tlv);
			}
		});
	}

	protected void onReturnTransactionLog(final String tlv) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnTransactionLog]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnTransactionLog(tlv);
			}
		});
	}

	protected void onReturnReversalData(final String tlv) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnReversalData]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnReversalData(tlv);
			}
		});
	}

	protected void onReturnPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", atrLength : " + atrLength);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
			}
		});
	}

	protected void onReturnPowerOffIccResult(final boolean isSuccess) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnPowerOffIccResult(isSuccess);
			}
		});
	}

	protected void onReturnApduResult(final boolean isSuccess, final String apdu, final int apduLength) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnApduResult] isSuccess : " + isSuccess + ", apduLength : " + apduLength);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnApduResult(isSuccess, apdu, apduLength);
			}
		});
	}

	protected void onReturnApduResultWithPkcs7Padding(final boolean isSuccess, final String apdu) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnApduResultWithPkcs7Padding] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnApduResultWithPkcs7Padding(isSuccess, apdu);
			}
		});
	}

	protected void onReturnViposExchangeApduResult(final String apdu) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnViposExchangeApduResult]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnViposExchangeApduResult(apdu);
			}
		});
	}

	/**
	 * The posted table is the same instance as apduResults. startBatchApduExchange allocates a new
	 * one for the next batch, so later batches do not overwrite what the caller received.
	 */
	protected void onReturnViposBatchExchangeApduResult(final Hashtable<Integer, String> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnViposBatchExchangeApduResult]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnViposBatchExchangeApduResult(data);
			}
		});
	}

	protected void onReturnEmvCardBalance(final boolean isSuccess, final String tlv) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnEmvCardBalance] isSuccess : " + isSuccess);

		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnEmvCardBalance(isSuccess, tlv);
			}
		});

	}

	/**
	 * With maskPan set by requestEmvCardNumber, only a card number is returned. Filler digits f or
	 * F become X and trailing X characters are dropped, so "1234FFFF" yields "1234".
	 */
	protected void onReturnEmvCardDataResult(final boolean isSuccess, final String tlv) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnEmvCardDataResult] isSuccess : " + isSuccess);
		if(!maskPan) {
			mainHandler.post(new Runnable() {
				public void run() {
					EmvSwipeController.callback.onReturnEmvCardDataResult(isSuccess, tlv);
				}
			});
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					if(!isSuccess) {
						EmvSwipeController.callback.onReturnEmvCardNumber(false, "");
					} else {
						// parseTlvString decodes the hex TLV into a table, and only its maskedPAN
						// entry is used.
						String maskedPan = EmvSwipeController.parseTlvString(tlv).get("maskedPAN");
						if(maskedPan == null) {
							EmvSwipeController.callback.onReturnEmvCardNumber(false, "");
							return;
						}

						// Mask the filler digits and drop the trailing ones
						String cardNumber = maskedPan.replaceAll("f", "X").replaceAll("F", "X");
						while(cardNumber.endsWith("X")) {
							cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
						}

						EmvSwipeController.callback.onReturnEmvCardNumber(true, cardNumber);
					}

				}
			});
		}

	}

	protected void onReturnEmvCardNumber(final boolean isSuccess, final String cardNumber) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnEmvCardNumber] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnEmvCardNumber(isSuccess, cardNumber);
			}
		});
	}

	protected void onReturnEmvLoadLog(final String[] loadLogs) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnEmvLoadLog] loadLogs : " + loadLogs);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnEmvLoadLog(loadLogs);
			}
		});
	}

	protected void onReturnEmvTransactionLog(final String[] transactionLogs) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnEmvTransactionLog(transactionLogs);
			}
		});
	}

	/**
	 * The NFC power and raw data results are only logged. No callback is posted to the caller.
	 */
	protected void onReturnPowerOnNfcResult(final boolean isSuccess, final String response, final int responseLength) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnPowerOnNfcResult] isSuccess : " + isSuccess + ", responseLength : " + responseLength);
	}

	protected void onReturnPowerOffNfcResult(final boolean isSuccess) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnPowerOffNfcResult] isSuccess : " + isSuccess);
	}

	protected void onReturnNfcDataResult(final NfcDataStatus status, final String data, final int dataLength) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnNfcDataResult] nfcDataExchangeStatus : " + status + ", dataLength : " + dataLength);
	}

	protected void onReturnNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnNfcDataExchangeResult(isSuccess, data);
			}
		});
	}

	protected void onReturnNfcDetectCardResult(final NfcDetectResult result, final Hashtable<String, Object> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + result);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnNfcDetectCardResult(result, data);
			}
		});
	}

	/**
	 * Like the NFC power results, FeliCa data is only logged and never reaches the caller.
	 */
	protected void onReturnFelicaCardDataResult(final NfcDataStatus status, final String result) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnFelicaCardDataResult] nfcDataExchangeStatus : " + status);
	}

	protected void onReturnKsn(final Hashtable<String, String> ksnTable) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnKsn]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnKsn(ksnTable);
			}
		});
	}

	protected void onReturnUpdateTerminalSettingResult(final TerminalSettingStatus status) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + status);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnUpdateTerminalSettingResult(status);
			}
		});
	}

	protected void onReturnReadTerminalSettingResult(final TerminalSettingStatus status, final String value) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + status + ", value : " + value);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnReadTerminalSettingResult(status, value);
			}
		});
	}

	protected void onReturnUpdateAidResult(final Hashtable<String, TerminalSettingStatus> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnUpdateAIDResult] data : " + data);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnUpdateAidResult(data);
			}
		});
	}

	protected void onReturnReadAidResult(final Hashtable<String, Object> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnReadAIDResult] data : " + data);
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onReturnReadAidResult(data);
			}
		});
	}


	/**
	 * The result is delivered only when the callback also implements
	 * EmvSwipeController2.SwipeListener, as onEmvDataReceived. Any other callback gets nothing.
	 */
	protected void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				if(EmvSwipeController.callback instanceof EmvSwipeController2.SwipeListener) {
					((EmvSwipeController2.SwipeListener) EmvSwipeController.callback).onEmvDataReceived(isSuccess, data);
				}

			}
		});
	}

	/**
	 * Delivered only to a SwipeListener callback, as onEmvTransactionResult.
	 */
	protected void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnKeyExchangeResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				if(EmvSwipeController.callback instanceof EmvSwipeController2.SwipeListener) {
					((EmvSwipeController2.SwipeListener) EmvSwipeController.callback).onEmvTransactionResult(isSuccess, data);
				}

			}
		});
	}

	/**
	 * Delivered only to a SwipeListener callback, as onEmvStatus with the success flag.
	 */
	protected void onReturnIntegrityCheckResult(final boolean isSuccess) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		mainHandler.post(new Runnable() {
			public void run() {
				if(EmvSwipeController.callback instanceof EmvSwipeController2.SwipeListener) {
					((EmvSwipeController2.SwipeListener) EmvSwipeController.callback).onEmvStatus(isSuccess);
				}

			}
		});
	}

	/**
	 * appListSize is stored before the callback so that selectApplication can range-check the
	 * index the caller picks.
	 */
	protected void onRequestSelectApplication(final ArrayList<String> appList) {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestSelectApplication] appList : " + appList);
		// Set on the calling thread before the post, so a selectApplication issued from inside the
		// callback already sees the new size.
		appListSize = appList.size();
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestSelectApplication(appList);
			}
		});
	}

	/**
	 * If an amount is already stored, it is sent straight away instead of asking the caller.
	 */
	protected void onRequestSetAmount() {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestSetAmount]");
		// A non-null type means setAmount or startEmv already stored an amount, so it is sent
		// without asking the caller.
		if(transactionType != null) {
			this.startTransaction();
		} else {
			// In device mode the flag stays false, because setAmount there forwards to the device
			// instead of storing.
			if(!deviceActive) {
				amountRequested = true;
			}

			mainHandler.post(new Runnable() {
				public void run() {
					callback.onRequestSetAmount();
				}
			});
		}

	}

	protected void onRequestPinEntry() {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestPinEntry]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestPinEntry();
			}
		});
	}

	protected void onRequestVerifyId(final String tlv) {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestVerifyID]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestVerifyId(tlv);
			}
		});
	}

	protected void onRequestCheckServerConnectivity() {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestCheckServerConnectivity]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestCheckServerConnectivity();
			}
		});
	}

	protected void onRequestOnlineProcess(final String tlv) {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestOnlineProcess]");
		mainHandler.post(new Runnable() {
			public void run() {
				DebugLog.logLine("onRequestOnlineProcess");
				callback.onRequestOnlineProcess(tlv);
			}
		});
	}

	protected void onRequestTerminalTime() {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestTerminalTime]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestTerminalTime();
			}
		});
	}

	/**
	 * Prompts for amount and PIN are suppressed here because onRequestSetAmount and
	 * onRequestPinEntry already cover them.
	 */
	protected void onRequestDisplayText(final DisplayMessage displayText) {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestDisplayText] displayText : " + displayText);
		if(displayText != DisplayMessage.ENTER_AMOUNT && displayText != DisplayMessage.ENTER_PIN) {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onRequestDisplayText(displayText);
				}
			});
		}

	}

	protected void onRequestClearDisplay() {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestClearDisplay]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestClearDisplay();
			}
		});
	}

	protected void onRequestReferProcess(final String pan) {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestReferProcess]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestReferProcess(pan);
			}
		});
	}

	protected void onRequestAdviceProcess(final String resultTable) {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestAdviceProcess]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestAdviceProcess(resultTable);
			}
		});
	}

	protected void onRequestFinalConfirm() {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestFinalConfirm]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestFinalConfirm();
			}
		});
	}

	protected void onAutoConfigProgressUpdate(final double percentage) {
		DebugLog.writeToLogFile("[EmvSwipe] [onAutoConfigProgressUpdate] percentage : " + percentage);
		// Progress is cached only in audio mode. The callback is posted in both modes.
		if(!deviceActive) {
			autoConfigProgress = percentage;
		}

		mainHandler.post(new Runnable() {
			public void run() {
				callback.onAutoConfigProgressUpdate(percentage);
			}
		});
	}

	protected void onAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSettings) {
		DebugLog.writeToLogFile("[EmvSwipe] [onAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
			}
		});
	}

	/**
	 * During a restarted auto-config the first error silently triggers one more run on the device.
	 * Only the next error reaches the caller.
	 */
	protected void onAutoConfigError(final AutoConfigError error) {
		DebugLog.writeToLogFile("[EmvSwipe] [onAutoConfigError] autoConfigError : " + error);
		if(autoConfigActive) {
			autoConfigActive = false;
			// autoConfigActive is cleared first, so an error from the restarted run reaches the
			// caller.
			device.startAutoConfig();
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onAutoConfigError(error);
				}
			});
		}

	}

	protected void onBatteryLow(final BatteryLevel batteryStatus) {
		DebugLog.writeToLogFile("[EmvSwipe] [onBatteryLow] batteryStatus : " + batteryStatus);
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onBatteryLow(batteryStatus);
			}
		});
	}

	protected void onNoDeviceDetected() {
		DebugLog.writeToLogFile("[EmvSwipe] [onNoDeviceDetected]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onNoDeviceDetected();
			}
		});
	}

	protected void onDevicePlugged() {
		DebugLog.writeToLogFile("[EmvSwipe] [onDevicePlugged]");
		mainHandler.post(new Runnable() {
			public void run() {
				EmvSwipeController.callback.onDevicePlugged();
			}
		});
	}

	protected void onDeviceUnplugged() {
		DebugLog.writeToLogFile("[EmvSwipe] [onDeviceUnplugged]");
		// When OTA support is present, internalFunction1 is called on the OTA controller with true
		// and an empty message. Any Throwable is caught, so a failure there cannot break the
		// unplug path.
		if(EmvDefinitions.otaAvailable) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable e) {
			}
		}

		// The command in flight is cleared so a reply that will not come does not keep
		// startTimeout refusing new commands.
		commandQueue.clearCurrentCommand();
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onDeviceUnplugged();
			}
		});
	}

	protected void onDeviceHere(final boolean isHere) {
		DebugLog.writeToLogFile("[EmvSwipe] [onDeviceHere] isHere : " + isHere);
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onDeviceHere(isHere);
			}
		});
	}

	/**
	 * COMM_ERROR also clears the command in flight and wakes any session waiter, so blocked worker
	 * threads return instead of hanging. During an OTA, these error states abort the OTA with a
	 * matching message.
	 */
	protected void onError(final ErrorState errorState, final String errorMessage) {
		DebugLog.writeToLogFile("[EmvSwipe] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
		if(errorState == ErrorState.COMM_ERROR) {
			commandQueue.clearCurrentCommand();
			synchronized (responseLock) {
				responseLock.notify();
			}
		}

		if(EmvDefinitions.otaAvailable && (errorState == ErrorState.COMM_ERROR || errorState == ErrorState.CRC_ERROR || errorState == ErrorState.DEVICE_BUSY
				|| errorState == ErrorState.INPUT_INVALID || errorState == ErrorState.UNKNOWN)) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
			} catch (Throwable e) {
			}
		}

		if(errorState == ErrorState.CMD_NOT_AVAILABLE && EmvDefinitions.otaAvailable) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
			} catch (Throwable e) {
			}
		}

		if(errorState == ErrorState.TIMEOUT && EmvDefinitions.otaAvailable) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
			} catch (Throwable e) {
			}
		}

		// The caller's onError is posted in every error state, after any OTA step.
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onError(errorState, errorMessage);
			}
		});
	}

	/**
	 * While auto-config is busy, power events go to ControllerConfig instead of the caller, as
	 * they do in the next three handlers.
	 */
	protected void onPowerDown() {
		DebugLog.writeToLogFile("[EmvSwipe] [onPowerDown]");
		if(ControllerConfig.enabled) {
			ControllerConfig.signalWaiters(false);
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onPowerDown();
				}
			});
		}
	}

	protected void onPowerButtonPressed() {
		DebugLog.writeToLogFile("[EmvSwipe] [onPowerButtonPressed]");
		if(ControllerConfig.enabled) {
			ControllerConfig.signalWaiters(false);
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onPowerButtonPressed();
				}
			});
		}
	}

	protected void onDeviceReset() {
		DebugLog.writeToLogFile("[EmvSwipe] [onDeviceReset]");
		if(ControllerConfig.enabled) {
			ControllerConfig.signalWaiters(false);
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onDeviceReset();
				}
			});
		}
	}

	protected void onEnterStandbyMode() {
		DebugLog.writeToLogFile("[EmvSwipe] [onEnterStandbyMode]");
		if(ControllerConfig.enabled) {
			ControllerConfig.signalWaiters(false);
		} else {
			mainHandler.post(new Runnable() {
				public void run() {
					callback.onEnterStandbyMode();
				}
			});
		}
	}

	protected void onUsbConnected() {
		DebugLog.writeToLogFile("[EmvSwipe] [onUsbConnected]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onUsbConnected();
			}
		});
	}

	protected void onUsbDisconnected() {
		DebugLog.writeToLogFile("[EmvSwipe] [onUsbDisconnected]");
		// A USB disconnect passes its own message to the OTA controller, with any Throwable
		// caught.
		if(EmvDefinitions.otaAvailable) {
			try {
				BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
			} catch (Throwable e) {
			}
		}

		mainHandler.post(new Runnable() {
			public void run() {
				callback.onUsbDisconnected();
			}
		});
	}

	protected void onSessionInitialized() {
		DebugLog.writeToLogFile("[EmvSwipe] [onSessionInitialized]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onSessionInitialized();
			}
		});
	}

	protected void onSessionError(final SessionError sessionError, final String errorMessage) {
		DebugLog.writeToLogFile("[EmvSwipe] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onSessionError(sessionError, errorMessage);
			}
		});
	}

	protected void onReturnVasResult(final VasResult result, final Hashtable<String, Object> data) {
		DebugLog.writeToLogFile("[EmvSwipe] [onReturnVasResult] result : " + result);
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onReturnVasResult(result, data);
			}
		});
	}

	protected void onRequestStartEmv() {
		DebugLog.writeToLogFile("[EmvSwipe] [onRequestStartEmv]");
		mainHandler.post(new Runnable() {
			public void run() {
				callback.onRequestStartEmv();
			}
		});
	}

	protected void onLogMessage(String message) {
	}

	/**
	 * The request methods below share a guard. A NONE mode reports an uninitialized link. In audio
	 * mode the controller must not be deleted, the headset must be plugged, and auto-config must
	 * be idle. The work then runs on a new thread because the session wait blocks.
	 */
	protected void requestDeviceStatus() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
		} else {
			if(!deviceActive) {
				this.ensureControllerActive();
				if(!headsetReceiver.isHeadsetPlugged()) {
					this.onNoDeviceDetected();
					return;
				}

				if(ControllerConfig.enabled) {
					this.onError(ErrorState.DEVICE_BUSY, "");
					return;
				}
			}

			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						if(EmvSwipeController.deviceActive) {
							// Device mode asks the device for its info. Audio mode sends command 8
							// with only stateByte.
							EmvSwipeController.device.getDeviceInfo();
						} else {
							EmvSwipeController.transmitter.clear();
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 8, new byte[]{ControllerConfig.stateByte}))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}

						}
					}
				}
			})).start();
		}
	}

	/**
	 * Requests the CAPK list: getCAPKList in device mode, or command 96 carrying only stateByte in
	 * audio mode.
	 */
	protected void requestSessionInfo() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
		} else {
			if(!deviceActive) {
				this.ensureControllerActive();
				if(!headsetReceiver.isHeadsetPlugged()) {
					this.onNoDeviceDetected();
					return;
				}

				if(ControllerConfig.enabled) {
					this.onError(ErrorState.DEVICE_BUSY, "");
					return;
				}
			}

			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						if(EmvSwipeController.deviceActive) {
							EmvSwipeController.device.getCAPKList();
						} else {
							EmvSwipeController.transmitter.clear();
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 96, new byte[]{ControllerConfig.stateByte}))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}

						}
					}
				}
			})).start();
		}
	}

	/**
	 * Requests one CAPK by location: getCAPKDetail in device mode, or command 100 with a DF824A
	 * TLV in audio mode.
	 */
	protected void setCapkLocation(final String location) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
		} else {
			if(!deviceActive) {
				this.ensureControllerActive();
				if(!headsetReceiver.isHeadsetPlugged()) {
					this.onNoDeviceDetected();
					return;
				}

				if(ControllerConfig.enabled) {
					this.onError(ErrorState.DEVICE_BUSY, "");
					return;
				}
			}

			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						if(EmvSwipeController.deviceActive) {
							EmvSwipeController.device.getCAPKDetail(location);
						} else {
							if(!CodecUtils.isHexString(location)) {
								EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "");
								return;
							}

							Hashtable input = new Hashtable<>();
							input.put("location", location);
							// The raw location is wrapped in a one-entry table because
							// hasValidTagLengths checks a table of values.
							if(!CodecUtils.hasValidTagLengths(input)) {
								EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid CAPK location");
								return;
							}

							String paddedLocation = location;
							if(paddedLocation.length() % 2 != 0) {
								paddedLocation = "0" + paddedLocation;
							}

							// The location is sent as TLV tag DF824A. Odd-length hex is
							// left-padded with one zero so it forms whole bytes: "ABC" becomes
							// "0ABC" with length 02.
							String tlv = "DF824A" + TlvUtil.lengthToHex(paddedLocation.length() / 2) + paddedLocation;
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							stream.write(ControllerConfig.stateByte);
							// Writes tlv.length() / 2 bytes, which is the whole decoded TLV.
							stream.write(CodecUtils.hexToBytes(tlv), 0, tlv.length() / 2);
							EmvSwipeController.transmitter.clear();
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 100, stream.toByteArray()))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}

						}
					}
				}
			})).start();
		}
	}

	/**
	 * Looks up a CAPK location by RID and index: findCAPKLocation in device mode, or command 102
	 * with two TLVs in audio mode.
	 */
	protected void updateCapkIndex(final Hashtable<String, String> input) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
		} else {
			if(!deviceActive) {
				this.ensureControllerActive();
				if(!headsetReceiver.isHeadsetPlugged()) {
					this.onNoDeviceDetected();
					return;
				}

				if(ControllerConfig.enabled) {
					this.onError(ErrorState.DEVICE_BUSY, "");
					return;
				}
			}

			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						if(EmvSwipeController.deviceActive) {
							EmvSwipeController.device.findCAPKLocation(input);
						} else {
							String rid = input.get("rid");
							String index = input.get("index");
							// Both keys are required. If either is missing, the block is skipped
							// and INPUT_INVALID is reported after it.
							if(rid != null && index != null) {
								if(!CodecUtils.hasValidTagLengths(input)) {
									EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid input");
									return;
								}

								String paddedIndex = index;
								if(paddedIndex.length() % 2 != 0) {
									paddedIndex = "0" + paddedIndex;
								}

								// Index goes under tag 9F22 and RID under DF824B, each padded to
								// whole bytes like the location.
								String tlv = "9F22" + TlvUtil.lengthToHex(paddedIndex.length() / 2) + paddedIndex;
								String paddedRid = rid;
								if(paddedRid.length() % 2 != 0) {
									paddedRid = "0" + paddedRid;
								}

								// Example: RID "A000000003" and index "9" give 9F22, a one-byte
								// length and 09, then DF824B, a five-byte length and the RID.
								tlv = tlv + "DF824B" + TlvUtil.lengthToHex(paddedRid.length() / 2) + paddedRid;
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								stream.write(ControllerConfig.stateByte);
								stream.write(CodecUtils.hexToBytes(tlv), 0, tlv.length() / 2);
								EmvSwipeController.transmitter.clear();
								if(!EmvSwipeController.this.sendCommand(new Command((byte) 102, stream.toByteArray()))) {
									EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
								}

								return;
							}

							EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "");
						}

					}
				}
			})).start();
		}
	}

	protected void updateCapk(final Capk capk) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
		} else {
			if(!deviceActive) {
				this.ensureControllerActive();
				if(!headsetReceiver.isHeadsetPlugged()) {
					this.onNoDeviceDetected();
					return;
				}

				if(ControllerConfig.enabled) {
					this.onError(ErrorState.DEVICE_BUSY, "");
					return;
				}
			}

			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						if(EmvSwipeController.deviceActive) {
							// Device mode converts the record with copyToDeviceInfo and skips the
							// format, checksum and hex checks below.
							EmvSwipeController.device.updateCapk(CodecUtils.copyToDeviceInfo(capk));
						} else {
							// The record must pass the format check and match its SHA-1
							// fingerprint before anything is sent. The TLV fields are then
							// concatenated in a fixed tag order and uploaded in chunks, starting
							// at chunk 0.
							if(!CodecUtils.isValidRecord(capk)) {
								EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid input. CAPK format error");
								return;
							}

							if(!CodecUtils.sha1Fingerprint(capk).equalsIgnoreCase(capk.checksum)) {
								EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid input. CAPK checksum error");
								return;
							}

							String tlv = "";
							// The tags in order are DF824A location, DF824B RID, 9F22 index,
							// DF824D modulus, DF8250 size, DF824E exponent, DF824F checksum. Each
							// value is padded to whole bytes, so index "9" is sent as 09.
							String value = capk.location;
							if(value.length() % 2 != 0) {
								value = "0" + value;
							}

							tlv = tlv + "DF824A" + TlvUtil.lengthToHex(value.length() / 2) + value;
							value = capk.rid;
							if(value.length() % 2 != 0) {
								value = "0" + value;
							}

							tlv = tlv + "DF824B" + TlvUtil.lengthToHex(value.length() / 2) + value;
							value = capk.index;
							if(value.length() % 2 != 0) {
								value = "0" + value;
							}

							tlv = tlv + "9F22" + TlvUtil.lengthToHex(value.length() / 2) + value;
							value = capk.modulus;
							if(value.length() % 2 != 0) {
								value = "0" + value;
							}

							tlv = tlv + "DF824D" + TlvUtil.lengthToHex(value.length() / 2) + value;
							value = capk.size;
							if(value.length() % 2 != 0) {
								value = "0" + value;
							}

							tlv = tlv + "DF8250" + TlvUtil.lengthToHex(value.length() / 2) + value;
							value = capk.exponent;
							if(value.length() % 2 != 0) {
								value = "0" + value;
							}

							tlv = tlv + "DF824E" + TlvUtil.lengthToHex(value.length() / 2) + value;
							value = capk.checksum;
							if(value.length() % 2 != 0) {
								value = "0" + value;
							}

							tlv = tlv + "DF824F" + TlvUtil.lengthToHex(value.length() / 2) + value;
							// The hex check runs on the assembled TLV, so a non-hex character in
							// any field rejects the whole record.
							if(!CodecUtils.isHexString(tlv)) {
								EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
								return;
							}

							EmvSwipeController.capkBuffer = CodecUtils.hexToBytes(tlv);
							// Resetting chunkIndex makes the first chunk start at byte 0. Each
							// later chunk is sent when handleResponse sees the acknowledgement for
							// code 104.
							EmvSwipeController.chunkIndex = 0;
							EmvSwipeController.this.sendNextCapkChunk();
						}

					}
				}
			})).start();
		}
	}

	protected void requestEmvStatus() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
		} else {
			if(!deviceActive) {
				this.ensureControllerActive();
				if(!headsetReceiver.isHeadsetPlugged()) {
					this.onNoDeviceDetected();
					return;
				}

				if(ControllerConfig.enabled) {
					this.onError(ErrorState.DEVICE_BUSY, "");
					return;
				}
			}

			(new Thread(new Runnable() {
				public void run() {
					if(EmvSwipeController.this.ensureSessionReady()) {
						if(EmvSwipeController.deviceActive) {
							// Device mode asks the device, and audio mode sends command 106 with
							// only stateByte.
							EmvSwipeController.device.requestEmvStatus();
						} else {
							EmvSwipeController.transmitter.clear();
							if(!EmvSwipeController.this.sendCommand(new Command((byte) 106, new byte[]{ControllerConfig.stateByte}))) {
								EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
							}

						}
					}
				}
			})).start();
		}
	}

	protected void requestEmvReport(final String reportId) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}

			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}

		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.requestEmvReport(reportId);
					return;
				}
				if(!CodecUtils.isHexString(reportId)) {
					EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				String paddedId = reportId;
				if(paddedId.length() % 2 != 0) {
					paddedId = "0" + paddedId;
				}
				// Example: report id "5" is padded to "05" and sent as DF24, the one-byte length
				// from lengthToHex, then 05, in command 108.
				String tlv = "DF24" + TlvUtil.lengthToHex(paddedId.length() / 2) + paddedId;
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				stream.write(ControllerConfig.stateByte);
				stream.write(CodecUtils.hexToBytes(tlv), 0, tlv.length() / 2);
				EmvSwipeController.transmitter.clear();
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 108, stream.toByteArray()))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	/**
	 * In audio mode this validates and stores the amount for a later command 4 and does not send
	 * it here. The currency is left-padded to 4 hex digits and must form 2 bytes and be known to
	 * tagCodes, whose value gives the number of decimals.
	 */
	protected boolean setAmount(String amountText, String cashbackText, String currency, TransactionType type) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return false;
		}
		// Device mode forwards the raw strings without the local checks. Only the type must map to
		// a device kind.
		if(deviceActive) {
			Hashtable request = new Hashtable<>();
			request.put("amount", amountText);
			request.put("cashbackAmount", cashbackText);
			request.put("currencyCode", currency);
			CalibrationListener.TransactionKind deviceType = CodecUtils.toTransactionKind(type);
			if(deviceType == null) {
				this.onError(ErrorState.INPUT_INVALID, "");
				return false;
			}
			request.put("transactionType", deviceType);
			return device.setAmount(request);
		}
		this.ensureControllerActive();
		// A null or empty amount becomes "0", which matches every pattern below and counts as
		// zero.
		if(amountText == null || amountText.equals("")) {
			amountText = "0";
		}
		if(cashbackText == null || cashbackText.equals("")) {
			cashbackText = "0";
		}
		String normalizedAmount = amountText.replaceAll(",", ".");
		String normalizedCashback = cashbackText.replaceAll(",", ".");
		// Example: currency "840" becomes "0840". A longer code is not shortened and must still
		// pass the two-byte check below.
		while(currency.length() < 4) {
			currency = "0" + currency;
		}
		try {
			// A non-hex or wrong-length currency fails here, either by a decoded length other than
			// 2 or by an exception from hexToBytes.
			if(CodecUtils.hexToBytes(currency).length != 2) {
				this.onError(ErrorState.INPUT_INVALID, "");
				return false;
			}
		} catch (Exception e) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return false;
		}
		if(type == null) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return false;
		}
		if(CodecUtils.tagCodes.containsKey(currency)) {
			int decimals = CodecUtils.tagCodes.get(currency).intValue();
			String pattern;
			if(decimals > 0) {
				// With 2 decimals the pattern is \d{1,10}(\.\d{1,2})?, so "1234.56" passes and
				// "1.234" fails. Commas were already turned into dots, so "1,5" is accepted as
				// 1.5.
				pattern = "\\d{1," + (12 - decimals) + "}(\\.\\d{1," + decimals + "})?";
			} else {
				pattern = "\\d{1,12}";
			}
			if(!Pattern.matches(pattern, normalizedAmount)) {
				this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
				return false;
			}
			// parseDouble runs only after the pattern matched, so it only sees digit strings with
			// at most one dot.
			double amountValue = Double.parseDouble(normalizedAmount);
			if(!Pattern.matches(pattern, normalizedCashback)) {
				this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
				return false;
			}
			double cashbackValue = Double.parseDouble(normalizedCashback);
			// Goods, services, transfer, payment and refund need a positive amount and no
			// cashback. Cashback needs both values to be positive. Inquiry passes with zero
			// amounts.
			if(type != TransactionType.GOODS && type != TransactionType.SERVICES && type != TransactionType.TRANSFER && type != TransactionType.PAYMENT && type != TransactionType.REFUND) {
				if(type == TransactionType.CASHBACK && (amountValue <= 0.0 || cashbackValue <= 0.0)) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return false;
				}
			} else {
				if(amountValue <= 0.0) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return false;
				}
				if(cashbackValue > 0.0) {
					this.onError(ErrorState.CASHBACK_NOT_SUPPORTED, "");
					return false;
				}
			}
			// Zero values are stored as "0" so that "0.00" and "0" encode alike.
			amount = amountValue == 0.0 ? "0" : normalizedAmount;
			cashbackAmount = cashbackValue == 0.0 ? "0" : normalizedCashback;
			currencyCode = currency;
			transactionType = type;
			if(amountRequested) {
				this.startTransaction();
			}
			return true;
		}
		// A currency missing from tagCodes is rejected, because its number of decimals is unknown.
		this.onError(ErrorState.INPUT_INVALID, "");
		return false;
	}

	protected void cancelSetAmount() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		// Device mode forwards the cancel without the plug or auto-config checks and leaves the
		// stored values alone.
		if(deviceActive) {
			device.cancelSetAmount();
			return;
		}
		this.ensureControllerActive();
		if(!headsetReceiver.isHeadsetPlugged()) {
			this.onNoDeviceDetected();
			return;
		}
		if(ControllerConfig.enabled) {
			this.onError(ErrorState.DEVICE_BUSY, "");
			return;
		}
		amountRequested = false;
		amount = "0";
		cashbackAmount = "0";
		currencyCode = "";
		transactionType = null;
		// Command 4 with -12 as its only byte tells the device the amount entry was cancelled. The
		// stored values are cleared first.
		if(!this.sendCommand(new Command((byte) 4, new byte[]{-12}))) {
			this.onError(ErrorState.DEVICE_BUSY, "");
		}
	}

	protected void checkCard() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					Hashtable request = new Hashtable<>();
					// Device mode always asks for swipe or insert. The audio command 122 carries
					// only stateByte.
					request.put("checkCardMode", CalibrationListener.CheckCardMode.SWIPE_OR_INSERT);
					EmvSwipeController.device.checkCard(request);
					return;
				}
				EmvSwipeController.transmitter.clear();
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 122, new byte[]{ControllerConfig.stateByte}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void checkCardWithData(Hashtable<String, Object> data) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		final CalibrationListener.CheckCardMode mode;
		// The mode may be an enum, converted with toCardCheckMode, or a string name. The string
		// names here use the SWIPE_INSERT style, unlike the SWIPE_OR_INSERT names that startEmv
		// accepts.
		if(data.containsKey("checkCardMode")) {
			Object modeValue = data.get("checkCardMode");
			if(modeValue instanceof CheckCardMode) {
				mode = CodecUtils.toCardCheckMode((CheckCardMode) modeValue);
				if(mode == null) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
			} else {
				if(!(modeValue instanceof String)) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				if(((String) modeValue).equals("SWIPE")) {
					mode = CalibrationListener.CheckCardMode.SWIPE;
				} else if(((String) modeValue).equals("INSERT")) {
					mode = CalibrationListener.CheckCardMode.INSERT;
				} else if(((String) modeValue).equals("TAP")) {
					mode = CalibrationListener.CheckCardMode.TAP;
				} else if(((String) modeValue).equals("SWIPE_INSERT")) {
					mode = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT;
				} else if(((String) modeValue).equals("SWIPE_TAP")) {
					mode = CalibrationListener.CheckCardMode.SWIPE_OR_TAP;
				} else if(((String) modeValue).equals("INSERT_TAP")) {
					mode = CalibrationListener.CheckCardMode.INSERT_OR_TAP;
				} else if(((String) modeValue).equals("SWIPE_INSERT_TAP")) {
					mode = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
				} else {
					if(!((String) modeValue).equals("MANUAL_PAN_ENTRY")) {
						this.onError(ErrorState.INPUT_INVALID, "");
						return;
					}
					mode = CalibrationListener.CheckCardMode.MANUAL_PAN_ENTRY;
				}
			}
		} else {
			mode = CalibrationListener.CheckCardMode.SWIPE_OR_INSERT;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		final String checkCardTimeout;
		final String orderId;
		final String randomNumber;
		final String encPinKey;
		final String encDataKey;
		final String encMacKey;
		final String amountText;
		try {
			// A ClassCastException from the three key casts, or any exception from the converters,
			// is reported as INPUT_INVALID before any worker starts.
			checkCardTimeout = CodecUtils.toStringOrNull(data.get("checkCardTimeout"));
			orderId = CodecUtils.toStringOrNull(data.get("orderID"));
			randomNumber = CodecUtils.toStringOrNull(data.get("randomNumber"));
			encPinKey = (String) data.get("encPinKey");
			encDataKey = (String) data.get("encDataKey");
			encMacKey = (String) data.get("encMacKey");
			amountText = CodecUtils.toStringValue(data.get("amount"));
		} catch (Exception e) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return;
		}
		// A random number is accepted only together with a timeout. The timeout must parse as an
		// integer even when absent, so a request without checkCardTimeout fails with
		// INPUT_INVALID.
		if(randomNumber != null && checkCardTimeout == null) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return;
		}
		final int timeout;
		try {
			timeout = Integer.parseInt(checkCardTimeout);
		} catch (Exception e) {
			this.onError(ErrorState.INPUT_INVALID, "\"checkCardTimeout\" invalid");
			return;
		}
		// The timeout must fit the two big-endian bytes written into the command, 0 to 65535.
		if(timeout >= 0 && timeout <= 65535) {
			(new Thread(new Runnable() {
				public void run() {
					if(!EmvSwipeController.this.ensureSessionReady()) {
						return;
					}
					if(EmvSwipeController.deviceActive) {
						Hashtable request = new Hashtable<>();
						if(mode != null) {
							request.put("checkCardMode", mode);
						}
						if(checkCardTimeout != null) {
							request.put("checkCardTimeout", checkCardTimeout);
						}
						if(orderId != null) {
							request.put("orderID", orderId);
						}
						if(randomNumber != null) {
							request.put("randomNumber", randomNumber);
						}
						if(encPinKey != null) {
							request.put("encPinKey", encPinKey);
						}
						if(encDataKey != null) {
							request.put("encDataKey", encDataKey);
						}
						if(encMacKey != null) {
							request.put("encMacKey", encMacKey);
						}
						if(amountText != null) {
							request.put("amount", amountText);
						}
						EmvSwipeController.device.checkCard(request);
						return;
					}
					// The audio command carries only the timeout, order id and random number.
					// Mode, keys and amount apply only in device mode.
					EmvSwipeController.transmitter.clear();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					stream.write(ControllerConfig.stateByte);
					// Example: a timeout of 300 is written as 01 2C, high byte first.
					stream.write((byte) (timeout >> 8));
					stream.write((byte) timeout);
					if(orderId != null) {
						if(!CodecUtils.isHexString(orderId)) {
							EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
							return;
						}
						byte[] orderIdBytes = CodecUtils.hexToBytes(orderId);
						stream.write(orderIdBytes.length);
						stream.write(orderIdBytes, 0, orderIdBytes.length);
					} else {
						stream.write(0);
					}
					// Each optional field is one length byte and then its bytes, or a single 0
					// when the field is absent.
					if(randomNumber != null) {
						byte[] randomBytes = CodecUtils.hexToBytes(randomNumber);
						stream.write(randomBytes.length);
						stream.write(randomBytes, 0, randomBytes.length);
					} else {
						stream.write(0);
					}
					if(!EmvSwipeController.this.sendCommand(new Command((byte) 122, stream.toByteArray()))) {
						EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
					}
				}
			})).start();
			return;
		}
		this.onError(ErrorState.INPUT_OUT_OF_RANGE, "\"checkCardTimeout\" out of range");
	}

	protected void cancelCheckCard() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.cancelCheckCard();
					return;
				}
				EmvSwipeController.transmitter.clear();
				// Command 126 carries only stateByte. Its acknowledgement in handleResponse posts
				// onReturnCancelCheckCardResult(true).
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 126, new byte[]{ControllerConfig.stateByte}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void encryptPin(final Hashtable<String, Object> data) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		// A PIN is required. A PAN is optional, but if given it must have 13 to 19 digits, and the
		// PIN must have 4 to 12.
		String pin = (String) data.get("pin");
		String panValue = (String) data.get("pan");
		int hasPin = pin == null ? 0 : 1;
		int hasPan = panValue == null ? 0 : 1;
		if(hasPin == 0) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return;
		}
		String pan = panValue == null ? "" : panValue;
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		final int panLength = pan.length();
		final int pinLength = pin.length();
		// Example: a 16-digit PAN passes and is padded with four zeros, and PIN "1234" becomes
		// "123400000000".
		if(hasPan != 0 && (panLength < 13 || panLength > 19)) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return;
		}
		if(hasPin != 0 && (pinLength < 4 || pinLength > 12)) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return;
		}
		// Padding to 20 and 12 hex digits gives fixed fields of 10 and 6 bytes. The real lengths
		// are sent before each field so the device can drop the padding.
		while(pan.length() < 20) {
			pan = pan + "0";
		}
		while(pin.length() < 12) {
			pin = pin + "0";
		}
		final String paddedPan = pan;
		final String paddedPin = pin;
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					// Device mode gets the caller's table unchanged, without the padding or the
					// hex checks.
					EmvSwipeController.device.encryptPin(data);
					return;
				}
				if(!CodecUtils.isHexString(paddedPan)) {
					EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				if(!CodecUtils.isHexString(paddedPin)) {
					EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				byte[] panBytes = CodecUtils.hexToBytes(paddedPan);
				byte[] pinBytes = CodecUtils.hexToBytes(paddedPin);
				EmvSwipeController.transmitter.clear();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				stream.write(ControllerConfig.stateByte);
				stream.write(panLength);
				stream.write(panBytes, 0, panBytes.length);
				stream.write(pinLength);
				stream.write(pinBytes, 0, pinBytes.length);
				// Command 64 carries stateByte, the PAN length, 10 PAN bytes, the PIN length and 6
				// PIN bytes, 19 bytes in all.
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 64, stream.toByteArray()))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void encryptData(String hexData) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		// Audio-mode data must be a whole number of 8-byte blocks, 16 hex digits each.
		if(hexData.length() % 16 != 0) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return;
		}
		if(!CodecUtils.isHexString(hexData)) {
			this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		// chunkIndex is reset so the first chunk starts at byte 0. With null options, device mode
		// sends the whole buffer as plain data.
		dataBuffer = CodecUtils.hexToBytes(hexData);
		chunkIndex = 0;
		this.sendNextDataChunk(null);
	}

	protected void encryptDataWithOptions(Hashtable<String, Object> options) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		// Unlike encryptData there is no 16-digit block check here. Only the presence of "data"
		// and the hex check apply.
		if(!options.containsKey("data")) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return;
		}
		String hexData;
		try {
			hexData = (String) options.get("data");
		} catch (Exception e) {
			this.onError(ErrorState.INPUT_INVALID, "");
			return;
		}
		if(!CodecUtils.isHexString(hexData)) {
			this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		dataBuffer = CodecUtils.hexToBytes(hexData);
		chunkIndex = 0;
		// The options table is passed on and, in device mode, its enum values are replaced in
		// place.
		this.sendNextDataChunk(options);
	}

	/**
	 * Validates every option on the caller's thread and builds the request on a worker thread.
	 * When all four amount keys are present, they replace the stored amount with the same rules as
	 * setAmount. A parse failure clears the stored amount so nothing half-set remains.
	 */
	protected void startEmv(final Hashtable<String, Object> data) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		// Every option is read before the plug and auto-config guards, so the stored amount
		// statics can change even when the request is later refused.
		final String terminalTime = CodecUtils.asString(data.get("terminalTime"));
		final String checkCardTimeout = CodecUtils.toStringOrNull(data.get("checkCardTimeout"));
		final String setAmountTimeout = CodecUtils.toStringOrNull(data.get("setAmountTimeout"));
		final String selectApplicationTimeout = CodecUtils.toStringOrNull(data.get("selectApplicationTimeout"));
		final String finalConfirmTimeout = CodecUtils.toStringOrNull(data.get("finalConfirmTimeout"));
		final String onlineProcessTimeout = CodecUtils.toStringOrNull(data.get("onlineProcessTimeout"));
		final String pinEntryTimeout = CodecUtils.toStringOrNull(data.get("pinEntryTimeout"));
		final String orderId = CodecUtils.toStringOrNull(data.get("orderID"));
		final String randomNumber = CodecUtils.toStringOrNull(data.get("randomNumber"));
		boolean amountValid = true;
		try {
			// The amount block runs only when all four keys are present. Otherwise any amount
			// stored earlier by setAmount is kept and sent.
			if(data.containsKey("amount") && data.containsKey("cashbackAmount") && data.containsKey("currencyCode")
					&& data.containsKey("transactionType")) {
				// amountValid is false while parsing, so every early return and every exception
				// leaves through the finally block, which clears the four statics.
				amountValid = false;
				amount = CodecUtils.toStringValue(data.get("amount"));
				cashbackAmount = CodecUtils.toStringValue(data.get("cashbackAmount"));
				currencyCode = CodecUtils.toStringOrNull(data.get("currencyCode"));
				transactionType = CodecUtils.asTransactionType(data.get("transactionType"));
				if(amount == null || amount.equals("")) {
					amount = "0";
				}
				if(cashbackAmount == null || cashbackAmount.equals("")) {
					cashbackAmount = "0";
				}
				amount = amount.replaceAll(",", ".");
				cashbackAmount = cashbackAmount.replaceAll(",", ".");
				while(currencyCode.length() < 4) {
					currencyCode = "0" + currencyCode;
				}
				try {
					if(CodecUtils.hexToBytes(currencyCode).length != 2) {
						this.onError(ErrorState.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				if(transactionType == null) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				if(!CodecUtils.tagCodes.containsKey(currencyCode)) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				int decimals = CodecUtils.tagCodes.get(currencyCode).intValue();
				String pattern;
				if(decimals > 0) {
					pattern = "\\d{1," + (12 - decimals) + "}(\\.\\d{1," + decimals + "})?";
				} else {
					pattern = "\\d{1,12}";
				}
				if(!Pattern.matches(pattern, amount)) {
					this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
					return;
				}
				double amountValue = Double.parseDouble(amount);
				if(!Pattern.matches(pattern, cashbackAmount)) {
					this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
					return;
				}
				double cashbackValue = Double.parseDouble(cashbackAmount);
				if(transactionType != TransactionType.GOODS && transactionType != TransactionType.SERVICES
						&& transactionType != TransactionType.TRANSFER && transactionType != TransactionType.PAYMENT
						&& transactionType != TransactionType.REFUND) {
					if(transactionType == TransactionType.CASHBACK && (amountValue <= 0.0 || cashbackValue <= 0.0)) {
						this.onError(ErrorState.INPUT_INVALID, "");
						return;
					}
				} else {
					if(amountValue <= 0.0) {
						this.onError(ErrorState.INPUT_INVALID, "");
						return;
					}
					if(cashbackValue > 0.0) {
						this.onError(ErrorState.CASHBACK_NOT_SUPPORTED, "");
						return;
					}
				}
				amountValid = true;
			}
		} catch (Exception e) {
			amount = "";
			cashbackAmount = "";
			currencyCode = "";
			transactionType = null;
			this.onError(ErrorState.INPUT_INVALID, "");
			return;
		} finally {
			if(!amountValid) {
				amount = "";
				cashbackAmount = "";
				currencyCode = "";
				transactionType = null;
			}
		}
		// emvOption defaults to START when it is absent or an empty string.
		final EmvOption emvOption;
		if(data.get("emvOption") == null) {
			emvOption = EmvOption.START;
		} else if(data.get("emvOption") instanceof EmvOption) {
			emvOption = (EmvOption) data.get("emvOption");
		} else {
			if(!(data.get("emvOption") instanceof String)) {
				this.onError(ErrorState.INPUT_INVALID, "");
				return;
			}
			if(!data.get("emvOption").equals("") && !data.get("emvOption").equals("START")) {
				if(!data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				emvOption = EmvOption.START_WITH_FORCE_ONLINE;
			} else {
				emvOption = EmvOption.START;
			}
		}
		final CheckCardMode checkCardMode;
		if(data.get("checkCardMode") == null) {
			// An absent mode defaults to INSERT, unlike checkCardWithData, which defaults to swipe
			// or insert.
			checkCardMode = CheckCardMode.INSERT;
		} else if(data.get("checkCardMode") instanceof CheckCardMode) {
			checkCardMode = (CheckCardMode) data.get("checkCardMode");
		} else {
			if(!(data.get("checkCardMode") instanceof String)) {
				this.onError(ErrorState.INPUT_INVALID, "");
				return;
			}
			if(data.get("checkCardMode").equals("SWIPE")) {
				checkCardMode = CheckCardMode.SWIPE;
			} else if(data.get("checkCardMode").equals("INSERT")) {
				checkCardMode = CheckCardMode.INSERT;
			} else if(data.get("checkCardMode").equals("TAP")) {
				checkCardMode = CheckCardMode.TAP;
			} else if(data.get("checkCardMode").equals("SWIPE_OR_INSERT")) {
				checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
			} else if(data.get("checkCardMode").equals("SWIPE_OR_TAP")) {
				checkCardMode = CheckCardMode.SWIPE_OR_TAP;
			} else if(data.get("checkCardMode").equals("INSERT_OR_TAP")) {
				checkCardMode = CheckCardMode.INSERT_OR_TAP;
			} else if(data.get("checkCardMode").equals("SWIPE_OR_INSERT_OR_TAP")) {
				checkCardMode = CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
			} else if(data.get("checkCardMode").equals("MANUAL_PAN_ENTRY")) {
				checkCardMode = CheckCardMode.MANUAL_PAN_ENTRY;
			} else {
				if(!data.get("checkCardMode").equals("")) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				// An empty string selects no mode, so none is passed on. An absent key defaults to
				// INSERT.
				checkCardMode = null;
			}
		}
		// Passed to the device only. The audio layouts have no field for it.
		final Object enableDisplayText = data.get("enableDisplayText");
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		// The terminal time must be exactly 12 characters, read below as six two-digit fields.
		if(terminalTime != null && terminalTime.length() != 12) {
			this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
			return;
		}
		// -1 marks a timeout as not given. The layouts below test setAmountTimeoutValue >= 0 to
		// decide whether to write the five timeouts.
		int parsedCheckCardTimeout = -1;
		int parsedSetAmountTimeout = -1;
		int parsedSelectApplicationTimeout = -1;
		int parsedFinalConfirmTimeout = -1;
		int parsedOnlineProcessTimeout = -1;
		int parsedPinEntryTimeout = -1;
		// The six timeouts are all or nothing: if any is given, all must be, each within 0 to
		// 65535.
		if(checkCardTimeout != null || setAmountTimeout != null || selectApplicationTimeout != null || onlineProcessTimeout != null || finalConfirmTimeout != null || pinEntryTimeout != null) {
			if(checkCardTimeout == null || setAmountTimeout == null || selectApplicationTimeout == null || onlineProcessTimeout == null || finalConfirmTimeout == null || pinEntryTimeout == null) {
				this.onError(ErrorState.INPUT_INVALID, "");
				return;
			}
			try {
				parsedCheckCardTimeout = Integer.parseInt(checkCardTimeout);
			} catch (Exception e) {
				this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				parsedSetAmountTimeout = Integer.parseInt(setAmountTimeout);
			} catch (Exception e) {
				this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				parsedSelectApplicationTimeout = Integer.parseInt(selectApplicationTimeout);
			} catch (Exception e) {
				this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				parsedFinalConfirmTimeout = Integer.parseInt(finalConfirmTimeout);
			} catch (Exception e) {
				this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				parsedOnlineProcessTimeout = Integer.parseInt(onlineProcessTimeout);
			} catch (Exception e) {
				this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
				return;
			}
			try {
				parsedPinEntryTimeout = Integer.parseInt(pinEntryTimeout);
			} catch (Exception e) {
				this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
				return;
			}
			if(parsedCheckCardTimeout < 0 || parsedCheckCardTimeout > 65535 || parsedSetAmountTimeout < 0 || parsedSetAmountTimeout > 65535
					|| parsedSelectApplicationTimeout < 0 || parsedSelectApplicationTimeout > 65535 || parsedFinalConfirmTimeout < 0
					|| parsedFinalConfirmTimeout > 65535 || parsedOnlineProcessTimeout < 0 || parsedOnlineProcessTimeout > 65535
					|| parsedPinEntryTimeout < 0 || parsedPinEntryTimeout > 65535) {
				this.onError(ErrorState.INPUT_OUT_OF_RANGE, "");
				return;
			}
		}
		byte[] timeBytes = null;
		if(terminalTime != null) {
			try {
				timeBytes = new byte[terminalTime.length() / 2];
				// The terminal time, 12 digits, is packed as 6 bytes, each holding the decimal
				// value of a digit pair. "250101120000" gives 25, 1, 1, 12, 0, 0.
				for(int index = 0; index < terminalTime.length() - 1; index += 2) {
					// parseInt of a non-digit pair throws, which is reported as
					// INPUT_INVALID_FORMAT.
					timeBytes[index / 2] = (byte) (Integer.parseInt(terminalTime.substring(index, index + 2)) & 0xff);
				}
			} catch (Exception e) {
				this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
				return;
			}
		}
		final byte[] terminalTimeBytes = timeBytes;
		final int setAmountTimeoutValue = parsedSetAmountTimeout;
		final int checkCardTimeoutValue = parsedCheckCardTimeout;
		final int selectApplicationTimeoutValue = parsedSelectApplicationTimeout;
		final int finalConfirmTimeoutValue = parsedFinalConfirmTimeout;
		final int onlineProcessTimeoutValue = parsedOnlineProcessTimeout;
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					Hashtable request = new Hashtable<>();
					// Options are converted to the device's types, and only the ones that were
					// given are put into the request.
					CalibrationListener.EmvStartOption deviceEmvOption = CodecUtils.toStartMode(emvOption);
					if(deviceEmvOption != null) {
						request.put("emvOption", deviceEmvOption);
					}
					CalibrationListener.CheckCardMode deviceCheckCardMode = CodecUtils.toCardCheckMode(checkCardMode);
					if(deviceCheckCardMode != null) {
						request.put("checkCardMode", deviceCheckCardMode);
					}
					if(terminalTime != null) {
						request.put("terminalTime", terminalTime);
					}
					if(checkCardTimeout != null) {
						request.put("checkCardTimeout", checkCardTimeout);
					}
					if(setAmountTimeout != null) {
						request.put("setAmountTimeout", setAmountTimeout);
					}
					if(selectApplicationTimeout != null) {
						request.put("selectApplicationTimeout", selectApplicationTimeout);
					}
					if(finalConfirmTimeout != null) {
						request.put("finalConfirmTimeout", finalConfirmTimeout);
					}
					if(onlineProcessTimeout != null) {
						request.put("onlineProcessTimeout", onlineProcessTimeout);
					}
					if(pinEntryTimeout != null) {
						request.put("pinEntryTimeout", pinEntryTimeout);
					}
					if(orderId != null) {
						request.put("orderID", orderId);
					}
					if(randomNumber != null) {
						request.put("randomNumber", randomNumber);
					}
					if(enableDisplayText != null) {
						request.put("enableDisplayText", enableDisplayText);
					}
					if(EmvSwipeController.transactionType != null) {
						CalibrationListener.TransactionKind deviceType = CodecUtils.toTransactionKind(EmvSwipeController.transactionType);
						if(deviceType == null) {
							EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "");
							return;
						}
						request.put("transactionType", deviceType);
						request.put("currencyCode", EmvSwipeController.currencyCode);
						request.put("amount", EmvSwipeController.amount);
						request.put("cashbackAmount", EmvSwipeController.cashbackAmount);
						// The stored amount is cleared once it is copied into the request, so it
						// cannot leak into a later transaction.
						EmvSwipeController.amount = "0";
						EmvSwipeController.cashbackAmount = "0";
						EmvSwipeController.transactionType = null;
						EmvSwipeController.currencyCode = "";
					}
					// These pass-through keys are forwarded only when present, with their values
					// unchanged.
					if(data.containsKey("encOnlineMessageTags")) {
						request.put("encOnlineMessageTags", data.get("encOnlineMessageTags"));
					}
					if(data.containsKey("encBatchDataTags")) {
						request.put("encBatchDataTags", data.get("encBatchDataTags"));
					}
					if(data.containsKey("encReversalDataTags")) {
						request.put("encReversalDataTags", data.get("encReversalDataTags"));
					}
					if(data.containsKey("encPinKey")) {
						request.put("encPinKey", data.get("encPinKey"));
					}
					if(data.containsKey("encDataKey")) {
						request.put("encDataKey", data.get("encDataKey"));
					}
					if(data.containsKey("encMacKey")) {
						request.put("encMacKey", data.get("encMacKey"));
					}
					if(data.containsKey("data")) {
						request.put("data", data.get("data"));
					}
					if(data.containsKey("agnosInitTransactionParameter")) {
						request.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
					}
					if(data.containsKey("disableQuickChip")) {
						request.put("disableQuickChip", data.get("disableQuickChip"));
					}
					EmvSwipeController.device.startEmv(request);
					return;
				}
				// The audio payload starts with stateByte and the option byte. The rest depends on
				// the session value.
				EmvSwipeController.transmitter.clear();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				stream.write(ControllerConfig.stateByte);
				// The option byte is 0 for START and 1 otherwise.
				if(emvOption == EmvOption.START) {
					stream.write(0);
				} else if(emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					stream.write(1);
				} else {
					stream.write(1);
				}
				// The command layout depends on the version reported by the device
				boolean sent;
				// The session value returned by the device selects the command layout. Below the
				// first threshold, or without a time, command -122 is sent and the time is held in
				// pendingTags. Newer ranges use -121 with the time, an amount flag and the amount
				// data, and the newest also append the timeouts, order id and random number as
				// length-prefixed fields.
				if(EmvSwipeController.memcmp(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070963")) < 0) {
					// Example: the session 00 00 00 set by a bare -15 reply ranks below 07 09 63,
					// so this oldest layout is used.
					EmvSwipeController.pendingTags = terminalTimeBytes;
					sent = EmvSwipeController.this.sendCommand(new Command((byte) -122, stream.toByteArray()));
				} else if(EmvSwipeController.memcmp(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070963")) >= 0
						&& EmvSwipeController.memcmp(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070B61")) < 0) {
					// Without a time this range falls back to command -122, and pendingTags is
					// left as it was.
					if(terminalTimeBytes == null) {
						sent = EmvSwipeController.this.sendCommand(new Command((byte) -122, stream.toByteArray()));
					} else {
						stream.write(terminalTimeBytes, 0, terminalTimeBytes.length);
						// Flag byte 1 is followed by the 15-byte block from buildTransactionData.
						// Flag 0 is written when no amount is stored.
						if(EmvSwipeController.transactionType != null) {
							stream.write(1);
							byte[] transactionData = EmvSwipeController.this.buildTransactionData();
							stream.write(transactionData, 0, transactionData.length);
							EmvSwipeController.amount = "0";
							EmvSwipeController.cashbackAmount = "0";
							EmvSwipeController.transactionType = null;
							EmvSwipeController.currencyCode = "";
							EmvSwipeController.amountRequested = false;
						} else {
							stream.write(0);
						}
						sent = EmvSwipeController.this.sendCommand(new Command((byte) -121, stream.toByteArray()));
					}
				} else if(EmvSwipeController.memcmp(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070B61")) >= 0
						&& EmvSwipeController.memcmp(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070B63")) < 0) {
					// terminalTimeBytes is null on this path, so pendingTags is cleared.
					if(terminalTimeBytes == null) {
						EmvSwipeController.pendingTags = terminalTimeBytes;
						sent = EmvSwipeController.this.sendCommand(new Command((byte) -122, stream.toByteArray()));
					} else {
						stream.write(terminalTimeBytes, 0, terminalTimeBytes.length);
						if(EmvSwipeController.transactionType != null) {
							stream.write(1);
							byte[] transactionData = EmvSwipeController.this.buildTransactionData();
							stream.write(transactionData, 0, transactionData.length);
							EmvSwipeController.amount = "0";
							EmvSwipeController.cashbackAmount = "0";
							EmvSwipeController.transactionType = null;
							EmvSwipeController.currencyCode = "";
							EmvSwipeController.amountRequested = false;
						} else {
							stream.write(0);
						}
						// Timeouts go out as big-endian 16-bit pairs. The PIN entry timeout is
						// validated but never written.
						if(setAmountTimeoutValue >= 0) {
							stream.write(setAmountTimeoutValue >> 8 & 0xff);
							stream.write(setAmountTimeoutValue & 0xff);
							stream.write(checkCardTimeoutValue >> 8 & 0xff);
							stream.write(checkCardTimeoutValue & 0xff);
							stream.write(selectApplicationTimeoutValue >> 8 & 0xff);
							stream.write(selectApplicationTimeoutValue & 0xff);
							stream.write(finalConfirmTimeoutValue >> 8 & 0xff);
							stream.write(finalConfirmTimeoutValue & 0xff);
							stream.write(onlineProcessTimeoutValue >> 8 & 0xff);
							stream.write(onlineProcessTimeoutValue & 0xff);
						}
						sent = EmvSwipeController.this.sendCommand(new Command((byte) -121, stream.toByteArray()));
					}
				} else {
					// The value passes every earlier test, so it already compares at or above the
					// last threshold. The UNKNOWN error is reached only when memcmp gives an
					// inconsistent result.
					if(EmvSwipeController.memcmp(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070B63")) < 0) {
						EmvSwipeController.this.onError(ErrorState.UNKNOWN, "");
						return;
					}
					// The newest range also sends -122 when there is no time, but it appends the
					// timeouts and the length-prefixed order id and random number.
					if(terminalTimeBytes == null) {
						EmvSwipeController.pendingTags = terminalTimeBytes;
						if(setAmountTimeoutValue >= 0) {
							stream.write(setAmountTimeoutValue >> 8 & 0xff);
							stream.write(setAmountTimeoutValue & 0xff);
							stream.write(checkCardTimeoutValue >> 8 & 0xff);
							stream.write(checkCardTimeoutValue & 0xff);
							stream.write(selectApplicationTimeoutValue >> 8 & 0xff);
							stream.write(selectApplicationTimeoutValue & 0xff);
							stream.write(finalConfirmTimeoutValue >> 8 & 0xff);
							stream.write(finalConfirmTimeoutValue & 0xff);
							stream.write(onlineProcessTimeoutValue >> 8 & 0xff);
							stream.write(onlineProcessTimeoutValue & 0xff);
						}
						if(orderId != null) {
							if(!CodecUtils.isHexString(orderId)) {
								EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
								return;
							}
							byte[] orderIdBytes = CodecUtils.hexToBytes(orderId);
							stream.write(orderIdBytes.length);
							stream.write(orderIdBytes, 0, orderIdBytes.length);
						} else {
							stream.write(0);
						}
						if(randomNumber != null) {
							if(!CodecUtils.isHexString(randomNumber)) {
								EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
								return;
							}
							byte[] randomBytes = CodecUtils.hexToBytes(randomNumber);
							stream.write(randomBytes.length);
							stream.write(randomBytes, 0, randomBytes.length);
						} else {
							stream.write(0);
						}
						sent = EmvSwipeController.this.sendCommand(new Command((byte) -122, stream.toByteArray()));
					} else {
						stream.write(terminalTimeBytes, 0, terminalTimeBytes.length);
						if(EmvSwipeController.transactionType != null) {
							stream.write(1);
							byte[] transactionData = EmvSwipeController.this.buildTransactionData();
							stream.write(transactionData, 0, transactionData.length);
							EmvSwipeController.amount = "0";
							EmvSwipeController.cashbackAmount = "0";
							EmvSwipeController.transactionType = null;
							EmvSwipeController.currencyCode = "";
							EmvSwipeController.amountRequested = false;
						} else {
							stream.write(0);
						}
						// This layout alone writes an extra 0 byte after the amount block.
						stream.write(0);
						if(setAmountTimeoutValue >= 0) {
							stream.write(setAmountTimeoutValue >> 8 & 0xff);
							stream.write(setAmountTimeoutValue & 0xff);
							stream.write(checkCardTimeoutValue >> 8 & 0xff);
							stream.write(checkCardTimeoutValue & 0xff);
							stream.write(selectApplicationTimeoutValue >> 8 & 0xff);
							stream.write(selectApplicationTimeoutValue & 0xff);
							stream.write(finalConfirmTimeoutValue >> 8 & 0xff);
							stream.write(finalConfirmTimeoutValue & 0xff);
							stream.write(onlineProcessTimeoutValue >> 8 & 0xff);
							stream.write(onlineProcessTimeoutValue & 0xff);
						}
						if(orderId != null) {
							if(!CodecUtils.isHexString(orderId)) {
								EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
								return;
							}
							byte[] orderIdBytes = CodecUtils.hexToBytes(orderId);
							stream.write(orderIdBytes.length);
							stream.write(orderIdBytes, 0, orderIdBytes.length);
						} else {
							stream.write(0);
						}
						if(randomNumber != null) {
							if(!CodecUtils.isHexString(randomNumber)) {
								EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
								return;
							}
							byte[] randomBytes = CodecUtils.hexToBytes(randomNumber);
							stream.write(randomBytes.length);
							stream.write(randomBytes, 0, randomBytes.length);
						} else {
							stream.write(0);
						}
						sent = EmvSwipeController.this.sendCommand(new Command((byte) -121, stream.toByteArray()));
					}
				}
				// Every layout reports DEVICE_BUSY the same way when the transmitter refuses the
				// command.
				if(!sent) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void selectApplication(final int applicationIndex) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		// Example: after a list of 3, indexes 0 to 2 pass and send 1 to 3. Index 3, or any index
		// before a list arrived, cancels.
		if(applicationIndex >= 0 && applicationIndex < appListSize) {
			(new Thread(new Runnable() {
				public void run() {
					if(!EmvSwipeController.this.ensureSessionReady()) {
						return;
					}
					if(EmvSwipeController.deviceActive) {
						EmvSwipeController.device.selectApplication(applicationIndex);
						return;
					}
					byte[] payload = new byte[1];
					// The device numbers applications from 1, and 0 means cancel, as
					// cancelSelectApplication sends.
					payload[0] = (byte) (applicationIndex + 1);
					if(!EmvSwipeController.this.sendCommand(new Command((byte) 6, payload))) {
						EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
					}
				}
			})).start();
			return;
		}
		// An out-of-range index also cancels the selection, so the device does not wait for an
		// answer that will never come.
		this.onError(ErrorState.INPUT_OUT_OF_RANGE, "");
		this.cancelSelectApplication();
	}

	protected void cancelSelectApplication() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.cancelSelectApplication();
					return;
				}
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 6, new byte[]{0}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void sendPinEntryResult(final String pin) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		// A PIN that is not 4 to 12 digits cancels PIN entry after reporting, for the same reason.
		if(!Pattern.matches("\\d{4,12}", pin)) {
			this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
			this.cancelPinEntry();
			return;
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.sendPinEntryResult(pin);
					return;
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Each digit is sent as its own byte value 0 to 9. The values -1 and -2 are used
				// for bypass and cancel.
				for(int index = 0; index < pin.length(); index++) {
					// Example: "1234" is sent as the four bytes 1, 2, 3, 4.
					stream.write(Integer.parseInt(pin.substring(index, index + 1)));
				}
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 10, stream.toByteArray()))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void bypassPinEntry() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.bypassPinEntry();
					return;
				}
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 10, new byte[]{-1}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void cancelPinEntry() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.cancelPinEntry();
					return;
				}
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 10, new byte[]{-2}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void sendFinalConfirmResult(final boolean isConfirmed) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
					return;
				}
				int result;
				// The device expects 0 for confirmed and 1 for declined.
				if(isConfirmed) {
					result = 0;
				} else {
					result = 1;
				}
				// Command 12 carries the single result byte.
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 12, new byte[]{(byte) result}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void sendOnlineProcessResult(final String tlv) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.sendOnlineProcessResult(tlv);
					return;
				}
				boolean sent;
				if(tlv != null) {
					if(!CodecUtils.isHexString(tlv)) {
						EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					// The response TLV is sent as raw bytes with no stateByte. A null TLV sends
					// command 18 with a null payload.
					sent = EmvSwipeController.this.sendCommand(new Command((byte) 18, CodecUtils.hexToBytes(tlv)));
				} else {
					sent = EmvSwipeController.this.sendCommand(new Command((byte) 18, null));
				}
				if(!sent) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	@Deprecated
	protected void sendReferProcessResult(final TransactionStatus result) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
					return;
				}
				// Only DECLINED maps to 1. APPROVED and every other status send 0.
				int value = 0;
				if(result == TransactionStatus.APPROVED) {
					value = 0;
				} else if(result == TransactionStatus.DECLINED) {
					value = 1;
				}
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 28, new byte[]{(byte) value}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void sendTerminalTime(final String terminalTime) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		if(terminalTime.length() != 12) {
			this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
			return;
		}
		final byte[] timeBytes;
		try {
			timeBytes = new byte[terminalTime.length() / 2];
			for(int index = 0; index < terminalTime.length() - 1; index += 2) {
				timeBytes[index / 2] = (byte) (Integer.parseInt(terminalTime.substring(index, index + 2)) & 0xff);
			}
		} catch (Exception e) {
			this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
			return;
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.sendTerminalTime(terminalTime);
					return;
				}
				// Command -128 carries only the six packed time bytes, with no stateByte.
				if(!EmvSwipeController.this.sendCommand(new Command((byte) -128, timeBytes))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void sendServerConnectivity(final boolean isConnected) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.sendServerConnectivity(isConnected);
					return;
				}
				boolean sent;
				// 0 is the connected answer and 1 the disconnected one, in command 36.
				if(isConnected) {
					sent = EmvSwipeController.this.sendCommand(new Command((byte) 36, new byte[]{0}));
				} else {
					sent = EmvSwipeController.this.sendCommand(new Command((byte) 36, new byte[]{1}));
				}
				if(!sent) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void sendServerConnectivityWithMessage(final boolean isConnected, final String message) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.sendServerConnectivityWithMessage(isConnected, message);
					return;
				}
				// The message reaches only the device. Audio mode sends the same one-byte command
				// 36 as sendServerConnectivity.
				boolean sent;
				if(isConnected) {
					sent = EmvSwipeController.this.sendCommand(new Command((byte) 36, new byte[]{0}));
				} else {
					sent = EmvSwipeController.this.sendCommand(new Command((byte) 36, new byte[]{1}));
				}
				if(!sent) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void requestBatchData() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.requestBatchData();
					return;
				}
				EmvSwipeController.transmitter.clear();
				// Command 38 with only stateByte asks for batch data.
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 38, new byte[]{ControllerConfig.stateByte}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void requestReversalData() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.requestReversalData();
					return;
				}
				EmvSwipeController.transmitter.clear();
				// Command 40 with only stateByte asks for reversal data.
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 40, new byte[]{ControllerConfig.stateByte}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void sendApdu(final String apdu, final int apduLength) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		// The expected response length must fit 16 bits and be positive.
		if(apduLength > 0 && apduLength < 65536) {
			(new Thread(new Runnable() {
				public void run() {
					if(!EmvSwipeController.this.ensureSessionReady()) {
						return;
					}
					if(EmvSwipeController.deviceActive) {
						Hashtable request = new Hashtable<>();
						request.put("apdu", apdu);
						request.put("apduLength", apduLength);
						EmvSwipeController.device.sendApdu(request);
						return;
					}
					// Cleared here and set by the padded variant. It tells the response path which
					// result callback applies.
					EmvSwipeController.exchangePending = false;
					EmvSwipeController.transmitter.clear();
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Example: an expected length of 258 is written as 01 02 before the APDU
					// bytes. This payload has no stateByte.
					stream.write((byte) (apduLength >> 8 & 0xff));
					stream.write((byte) (apduLength & 0xff));
					// The hex check comes after the length bytes are written, but an invalid APDU
					// returns before anything is sent.
					if(!CodecUtils.isHexString(apdu)) {
						EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					byte[] apduBytes = CodecUtils.hexToBytes(apdu);
					stream.write(apduBytes, 0, apduBytes.length);
					if(!EmvSwipeController.this.sendCommand(new Command((byte) 120, stream.toByteArray()))) {
						EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
					}
				}
			})).start();
			return;
		}
		this.onError(ErrorState.INPUT_OUT_OF_RANGE, "");
	}

	protected void sendApduWithPkcs7Padding(final String apdu) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
					return;
				}
				EmvSwipeController.exchangePending = true;
				EmvSwipeController.transmitter.clear();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The padded variant always sends 0 as the expected length.
				int apduLength = 0;
				// Both length bytes are 0, which is what the padded variant sends.
				stream.write((byte) (apduLength >> 8 & 0xff));
				stream.write((byte) (apduLength & 0xff));
				if(!CodecUtils.isHexString(apdu)) {
					EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				byte[] apduBytes = CodecUtils.hexToBytes(apdu);
				stream.write(apduBytes, 0, apduBytes.length);
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 120, stream.toByteArray()))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	/**
	 * Each entry is [type, 14-character field, even-length hex, ...]. Only type "15" may carry
	 * more parts, and those become the extra commands. Entries are processed in ascending key
	 * order, and the three leading parts are joined into one payload.
	 */
	protected void startBatchApduExchange(Hashtable<Integer, String[]> table) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		// The table is stored and the command list cleared before validation, so a rejected table
		// still discards the previous batch's commands.
		apduTable = table;
		apduCommands = null;
		if(table != null && table.size() != 0) {
			ArrayList list = new ArrayList<>();
			Object[] keys = table.keySet().toArray();
			// The keys are Integers, so the sort is numeric and fixes the order in which payloads
			// are sent.
			Arrays.sort(keys);
			for(int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
				String[] entry = table.get(keys[keyIndex]);
				if(entry == null || entry.length < 3) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				// Example: {"01", fourteen characters, "00A4"} is valid. A fourth part is allowed
				// only when the type is "15".
				if(!entry[0].equalsIgnoreCase("15") && entry.length != 3) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				for(int partIndex = 0; partIndex < entry.length; partIndex++) {
					String part = entry[partIndex];
					if(part == null || part.length() == 0) {
						this.onError(ErrorState.INPUT_INVALID, "");
						return;
					}
				}
				if(entry[0].length() != 2) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				if(entry[1].length() != 14) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				if(entry[2].length() % 2 != 0) {
					this.onError(ErrorState.INPUT_INVALID, "");
					return;
				}
				if(entry[0].equalsIgnoreCase("15")) {
					// A later "15" entry replaces the commands of an earlier one.
					apduCommands = new String[entry.length - 3];
					for(int commandIndex = 0; commandIndex < apduCommands.length; commandIndex++) {
						if(entry[commandIndex + 3].length() % 2 != 0) {
							this.onError(ErrorState.INPUT_INVALID, "");
							return;
						}
						apduCommands[commandIndex] = entry[commandIndex + 3];
					}
				}
				// Type and field must also be hex, because sendNextApdu rejects the joined payload
				// otherwise.
				list.add(entry[0] + entry[1] + entry[2]);
			}
			apduIndex = 0;
			extraApduIndex = 0;
			apduKeys = new int[list.size()];
			for(int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
				apduKeys[keyIndex] = (Integer) keys[keyIndex];
			}
			apduPayloads = new String[list.size()];
			for(int payloadIndex = 0; payloadIndex < list.size(); payloadIndex++) {
				apduPayloads[payloadIndex] = (String) list.get(payloadIndex);
			}
			apduResults = new Hashtable<>();
			this.sendNextApdu();
			return;
		}
		this.onError(ErrorState.INPUT_INVALID, "");
	}

	protected void requestEmvCardData() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				// maskPan is set on the worker thread just before sending, so
				// onReturnEmvCardDataResult learns which of the two requests it answers.
				EmvSwipeController.maskPan = false;
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.requestEmvCardData();
					return;
				}
				EmvSwipeController.transmitter.clear();
				// Both card data requests send command 44. Only maskPan tells their replies apart.
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 44, new byte[]{ControllerConfig.stateByte}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void requestEmvCardNumber() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				EmvSwipeController.maskPan = true;
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.requestEmvCardNumber();
					return;
				}
				EmvSwipeController.transmitter.clear();
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 44, new byte[]{ControllerConfig.stateByte}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void startVasTransaction(final Hashtable<String, Object> data) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					// The terminal mode is converted in place in the caller's table before it goes
					// to the device.
					if(data.containsKey("vasTerminalMode")) {
						VasTerminalMode terminalMode;
						try {
							terminalMode = (VasTerminalMode) data.get("vasTerminalMode");
						} catch (Exception e) {
							EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "");
							return;
						}
						CalibrationListener.VasTerminalMode deviceTerminalMode = CodecUtils.toAppType(terminalMode);
						if(deviceTerminalMode == null) {
							EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "");
							return;
						}
						data.put("vasTerminalMode", deviceTerminalMode);
					}
					EmvSwipeController.device.startVasTransaction(data);
					return;
				}
				// Audio mode has no VAS command, but it still waits for a session before reporting
				// CMD_NOT_AVAILABLE.
				EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
			}
		})).start();
	}

	protected void forwardRequest(final Hashtable<String, Object> data) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.forwardRequest(data);
					return;
				}
				EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
			}
		})).start();
	}

	protected void startNfcDetection(final Hashtable<String, Object> data) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					// A shallow clone is converted, so unlike startVasTransaction the caller's
					// table is left as it was.
					Hashtable request = (Hashtable) data.clone();
					if(data.containsKey("readNdefRecord")) {
						request.put("readNdefRecord", CodecUtils.toReadMode((NdefReadMode) data.get("readNdefRecord")));
					}
					EmvSwipeController.device.startNfcDetection(request);
					return;
				}
				EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
			}
		})).start();
	}

	protected void requestCardBalance() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.requestCardBalance();
					return;
				}
				EmvSwipeController.transmitter.clear();
				// Command 42 with only stateByte asks for the card balance.
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 42, new byte[]{ControllerConfig.stateByte}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void updateTerminalSetting(final String tlv) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		// 480 hex digits is 240 bytes, the same limit as a single chunk.
		if(tlv.length() > 480) {
			this.onError(ErrorState.INPUT_OUT_OF_RANGE, "");
			return;
		}
		if(tlv.length() % 2 != 0) {
			this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
			return;
		}
		if(!CodecUtils.isHexString(tlv)) {
			this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		// The TLV is parsed into tags, and exactly one tag must be present.
		Hashtable tags = TlvUtil.parseTlvTags(tlv);
		if(tags.size() > 1) {
			this.onError(ErrorState.INPUT_INVALID, "Multiple TLV");
			return;
		}
		if(tags.size() == 0) {
			this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
			return;
		}
		Object[] tagNames = tags.keySet().toArray();
		Arrays.sort(tagNames);
		for(int tagIndex = 0; tagIndex < tagNames.length; tagIndex++) {
			String tag = (String) tagNames[tagIndex];
			int tagValue = 0;
			try {
				tagValue = Integer.parseInt(tag, 16);
			} catch (Exception e) {
				this.onError(ErrorState.INPUT_INVALID, "");
			}
			// Allowed tags skip the range check, and only the lengths below are enforced for them.
			// 9F4E, DF8238, the DF8272 to DF8277 tags and the DFDF tags are accepted at any
			// length.
			if(!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A")
					&& !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16")
					&& !tag.equalsIgnoreCase("9F1C") && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272")
					&& !tag.equalsIgnoreCase("DF8273") && !tag.equalsIgnoreCase("DF8274")
					&& !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276")
					&& !tag.equalsIgnoreCase("DF8277") && !tag.equalsIgnoreCase("DF8367")
					&& !tag.equalsIgnoreCase("DF8370") && !tag.equalsIgnoreCase("DF837B")
					&& !tag.equalsIgnoreCase("DFDF02") && !tag.equalsIgnoreCase("DFDF05")
					&& !tag.equalsIgnoreCase("DFDF45") && !tag.equalsIgnoreCase("DFDF46")) {
				// Tags outside the allow list are accepted only in the range DF8500 to DF857F,
				// which are the given decimal numbers in hex.
				if(tagValue < 14648320 || tagValue > 14648447) {
					this.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			} else {
				String value = (String) tags.get(tag);
				if(tag.equalsIgnoreCase("9F01")) {
					// Lengths are counted in hex digits, twice the byte counts named in the
					// messages.
					if(value.length() != 12) {
						this.onError(ErrorState.INPUT_INVALID, "The length of 9F01 is not equal to 6");
						return;
					}
				} else if(tag.equalsIgnoreCase("9F1A")) {
					if(value.length() != 4) {
						this.onError(ErrorState.INPUT_INVALID, "The length of 9F1A is not equal to 2");
						return;
					}
				} else if(tag.equalsIgnoreCase("5F2A")) {
					if(value.length() != 4) {
						this.onError(ErrorState.INPUT_INVALID, "The length of 5F2A is not equal to 2");
						return;
					}
				} else if(tag.equalsIgnoreCase("5F36")) {
					if(value.length() != 2) {
						this.onError(ErrorState.INPUT_INVALID, "The length of 5F36 is not equal to 1");
						return;
					}
				} else if(!tag.equalsIgnoreCase("9F4E")) {
					if(tag.equalsIgnoreCase("9F16")) {
						if(value.length() != 30) {
							this.onError(ErrorState.INPUT_INVALID, "The length of 9F16 is not equal to 15");
							return;
						}
					} else if(tag.equalsIgnoreCase("9F1C")) {
						if(value.length() != 16) {
							this.onError(ErrorState.INPUT_INVALID, "The length of 9F1C is not equal to 8");
							return;
						}
					} else if(tag.equalsIgnoreCase("DF8367")) {
						if(value.length() != 2) {
							this.onError(ErrorState.INPUT_INVALID, "The length of DF8367 is not equal to 1");
							return;
						}
					} else if(tag.equalsIgnoreCase("DF8370")) {
						if(value.length() != 2 && value.length() != 8) {
							this.onError(ErrorState.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
							return;
						}
					} else if(tag.equalsIgnoreCase("DF837B") && value.length() != 2) {
						this.onError(ErrorState.INPUT_INVALID, "The length of DF837B is not equal to 1");
						return;
					}
				}
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.updateTerminalSetting(tlv);
					return;
				}
				if(!CodecUtils.isHexString(tlv)) {
					EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				byte[] tlvBytes = CodecUtils.hexToBytes(tlv);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				stream.write(ControllerConfig.stateByte);
				stream.write(tlvBytes, 0, tlvBytes.length);
				EmvSwipeController.transmitter.clear();
				// Command 70 carries stateByte and then the TLV bytes unchanged.
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 70, stream.toByteArray()))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
				}
			}
		})).start();
	}

	protected void readTerminalSetting(final String tag) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		// The tag must be non-empty even-length hex that parses to exactly one tag. Read access
		// also allows 9F33 and 9F35, which update rejects.
		if(tag.length() != 0 && tag.length() % 2 == 0) {
			if(!CodecUtils.isHexString(tag)) {
				this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			// CodecUtils.parseTlvTags returns a list of tag names, unlike the table from
			// TlvUtil.parseTlvTags used by updateTerminalSetting.
			List tagList = CodecUtils.parseTlvTags(tag);
			if(tagList.size() > 1) {
				this.onError(ErrorState.INPUT_INVALID, "Multiple Tags");
				return;
			}
			if(tagList.size() == 0) {
				this.onReturnReadTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT, "");
				return;
			}
			int tagValue = 0;
			try {
				// The whole tag string is parsed, so a four-digit tag such as 9F33 gives 40755 and
				// lies outside the DF8500 to DF857F range.
				tagValue = Integer.parseInt(tag, 16);
			} catch (Exception e) {
				this.onError(ErrorState.INPUT_INVALID, "");
			}
			if(!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A")
					&& !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16")
					&& !tag.equalsIgnoreCase("9F1C") && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272")
					&& !tag.equalsIgnoreCase("DF8273") && !tag.equalsIgnoreCase("DF8274") && !tag.equalsIgnoreCase("DF8275")
					&& !tag.equalsIgnoreCase("DF8276") && !tag.equalsIgnoreCase("DF8277") && !tag.equalsIgnoreCase("9F33")
					&& !tag.equalsIgnoreCase("9F35") && !tag.equalsIgnoreCase("DF8367") && !tag.equalsIgnoreCase("DF8370")
					&& !tag.equalsIgnoreCase("DF837B") && !tag.equalsIgnoreCase("DFDF02") && !tag.equalsIgnoreCase("DFDF05")
					&& !tag.equalsIgnoreCase("DFDF45") && !tag.equalsIgnoreCase("DFDF46")
					&& (tagValue < 14648320 || tagValue > 14648447)) {
				this.onReturnReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS, "");
				return;
			}
			(new Thread(new Runnable() {
				public void run() {
					if(!EmvSwipeController.this.ensureSessionReady()) {
						return;
					}
					if(EmvSwipeController.deviceActive) {
						EmvSwipeController.device.readTerminalSetting(tag);
						return;
					}
					if(!CodecUtils.isHexString(tag)) {
						EmvSwipeController.this.onError(ErrorState.INPUT_INVALID, "Invalid HEX string");
						return;
					}
					byte[] tagBytes = CodecUtils.hexToBytes(tag);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					stream.write(ControllerConfig.stateByte);
					stream.write(tagBytes, 0, tagBytes.length);
					EmvSwipeController.transmitter.clear();
					// Command 72 carries stateByte and then the tag bytes.
					if(!EmvSwipeController.this.sendCommand(new Command((byte) 72, stream.toByteArray()))) {
						EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
					}
				}
			})).start();
			return;
		}
		this.onError(ErrorState.INPUT_INVALID_FORMAT, "");
	}

	protected void passThroughCommand(final String command) {
		// There is no mode check here, unlike most requests. In audio mode it still waits for a
		// session before reporting CMD_NOT_AVAILABLE.
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.passThroughCommand(command);
				} else {
					EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
				}
			}
		})).start();
	}

	protected void passThroughAction() {
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.passThroughAction();
				} else {
					EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
				}
			}
		})).start();
	}

	protected boolean isDevicePlugged() {
		// In audio mode this returns the receiver's last plug state, which counts only plugs with
		// a microphone.
		if(deviceActive) {
			return device.isDevicePlugged();
		}
		this.ensureControllerActive();
		return headsetReceiver.isHeadsetPlugged();
	}

	/**
	 * Always sends the session command, even when a session exists, and reports whether a key is
	 * set after the wake-up. A COMM_ERROR wake leaves the earlier key in place.
	 */
	protected void checkDeviceHere() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(deviceActive) {
			device.isDeviceHere();
			return;
		}
		this.ensureControllerActive();
		if(!headsetReceiver.isHeadsetPlugged()) {
			this.onNoDeviceDetected();
			return;
		}
		if(ControllerConfig.enabled) {
			this.onError(ErrorState.DEVICE_BUSY, "");
			return;
		}
		(new Thread(new Runnable() {
			public void run() {
				EmvSwipeController.transmitter.clear();
				if(!EmvSwipeController.this.sendCommand(new Command((byte) 80, new byte[]{ControllerConfig.stateByte, 0, -6}))) {
					EmvSwipeController.this.onError(ErrorState.DEVICE_BUSY, "");
					return;
				}
				// Unlike ensureSessionReady, this tells the command queue that a response is
				// awaited before waiting.
				EmvSwipeController.commandQueue.markWaitingResponse();
				synchronized(EmvSwipeController.responseLock) {
					try {
						// A key that came before the wait is not waited for.
						if(EmvSwipeController.sessionKey == null) {
							EmvSwipeController.responseLock.wait();
						}
					} catch (InterruptedException e) {
					}
				}
				if(EmvSwipeController.sessionKey == null) {
					EmvSwipeController.this.onDeviceHere(false);
				} else {
					EmvSwipeController.this.onDeviceHere(true);
				}
			}
		})).start();
	}

	protected void startAutoConfig() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		// Auto-config applies only to the audio link, so any mode other than AUDIO is rejected.
		if(this.getCurrentMode() != ControllerMode.AUDIO) {
			this.onError(ErrorState.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		autoConfigProgress = 0.0;
		if(deviceActive) {
			device.startAutoConfig();
			return;
		}
		this.ensureControllerActive();
		if(!headsetReceiver.isHeadsetPlugged()) {
			this.onNoDeviceDetected();
			return;
		}
		if(ControllerConfig.enabled) {
			this.onError(ErrorState.DEVICE_BUSY, "");
			return;
		}
		transmitter.clear();
		commandQueue.stopAudioOutput();
		commandQueue.startAudioOutput();
		(new Thread(new Runnable() {
			public void run() {
				// Calibration runs on its own thread after the output has been stopped and started
				// again.
				ControllerConfig.runCalibration();
			}
		})).start();
	}

	protected void stopAutoConfig() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(this.getCurrentMode() != ControllerMode.AUDIO) {
			this.onError(ErrorState.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			return;
		}
		if(deviceActive) {
			device.stopAutoConfig();
			return;
		}
		this.ensureControllerActive();
		// Ends a running auto-config with the same two steps used elsewhere: the command in flight
		// is cleared and ControllerConfig.activate is called.
		if(ControllerConfig.enabled) {
			commandQueue.clearCurrentCommand();
			ControllerConfig.activate();
		}
	}

	/**
	 * ControllerConfig still applies the settings in device mode, after forwarding them.
	 */
	protected void setAutoConfig(final String settings) {
		if(deviceActive) {
			device.setAutoConfig(settings);
		} else {
			this.ensureControllerActive();
		}
		if(!ControllerConfig.enabled) {
			(new Thread(new Runnable() {
				public void run() {
					ControllerConfig.applyConfigString(settings);
				}
			})).start();
		} else {
			// A busy auto-config reports DEVICE_BUSY even in device mode, after the settings were
			// already forwarded.
			this.onError(ErrorState.DEVICE_BUSY, "");
		}
	}

	protected void resetAutoConfig() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.onError(ErrorState.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if(deviceActive) {
			device.resetAutoConfig();
		} else {
			this.ensureControllerActive();
		}
		// Clearing the name stops startDeviceController from passing a stored profile to the
		// device.
		ControllerConfig.lastMessage = "";
		// Passing true reloads the settings in their busy state, and decoder or track are rebuilt
		// only if baud rate or channel swap changed.
		this.refreshAudioSettings(true);
	}

	public void passThroughRequest(final String request) {
		if(!deviceActive) {
			this.ensureControllerActive();
			if(!headsetReceiver.isHeadsetPlugged()) {
				this.onNoDeviceDetected();
				return;
			}
			if(ControllerConfig.enabled) {
				this.onError(ErrorState.DEVICE_BUSY, "");
				return;
			}
		}
		(new Thread(new Runnable() {
			public void run() {
				if(!EmvSwipeController.this.ensureSessionReady()) {
					return;
				}
				if(EmvSwipeController.deviceActive) {
					EmvSwipeController.device.passThroughRequest(request);
				} else {
					EmvSwipeController.this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
				}
			}
		})).start();
	}

	/*
	 * Functions the audio link has no command for: they run on the device controller when one is
	 * active and report CMD_NOT_AVAILABLE otherwise, as invokeDeviceFeature does.
	 */

	public void getEmvReportList() {
		if(deviceActive) {
			device.getEmvReportList();
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	public void sendFinalConfirmResultWithTlv(boolean isConfirmed, String tlv) {
		if(deviceActive) {
			device.sendFinalConfirmResultWithTlv(isConfirmed, tlv);
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	public void powerOffIcc() {
		if(deviceActive) {
			device.powerOffIcc();
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	public void stopNfcDetection(Hashtable<String, Object> data) {
		if(deviceActive) {
			device.stopNfcDetection(data);
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	public void nfcDataExchange(Hashtable<String, Object> data) {
		if(deviceActive) {
			device.nfcDataExchange(data);
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	public void getKsn() {
		if(deviceActive) {
			device.getKsn();
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	public void sendCustomCommand(String command) {
		if(deviceActive) {
			device.sendRawCommand(command);
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	public void requestDeviceReset() {
		// Reported as unavailable in both modes.
		this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
	}

	public void initSession(String vendorToken) {
		if(deviceActive) {
			device.initSession(vendorToken);
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	public boolean isSessionInitialized() {
		// Audio mode has no session of this kind and always returns false.
		if(deviceActive) {
			return device.isSessionInitialized();
		}
		return false;
	}

	public void resetSession() {
		if(deviceActive) {
			device.resetSession();
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	public boolean isDeviceFeatureEnabled() {
		if(deviceActive) {
			return device.isDeviceFeatureEnabled();
		}
		return false;
	}

	public void invokeDeviceFeature() {
		if(deviceActive) {
			device.invokeDeviceFeature();
		} else {
			this.onError(ErrorState.CMD_NOT_AVAILABLE, "");
		}
	}

	protected static String getApiVersion() {
		return "2.13.1-beta3 Build : 1140 (BBDevice " + CalibrationListener.getVersion() + ")";
	}

	protected ControllerMode getCurrentMode() {
		return currentMode;
	}

	protected void setCurrentMode(ControllerMode mode) {
		currentMode = mode;
	}

	protected void resetMode() {
		currentMode = ControllerMode.NONE;
	}

	/**
	 * While closing, the mode is kept as AUDIO so that startDeviceController can swap the
	 * transport without the plug receiver seeing NONE.
	 */
	protected void shutdownAudioMode() {
		if(this.getCurrentMode() == ControllerMode.AUDIO) {
			if(!closing && EmvDefinitions.otaAvailable) {
				try {
					BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
				} catch (Throwable e) {
				}
			}
			// In device mode the device stops its audio and the mode resets, even while closing.
			if(deviceActive) {
				device.stopAudio();
				this.resetMode();
				return;
			}
			this.ensureControllerActive();
			commandQueue.stopAudioOutput();
			audioSession.stopRecording();
			// ControllerConfig.activate runs only when auto-config is enabled and no handover
			// flagged it.
			if(ControllerConfig.enabled && !autoConfigActive) {
				ControllerConfig.activate();
			}
			if(!closing) {
				this.resetMode();
			}
		} else {
			this.onError(ErrorState.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	protected void startAudio() {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.setCurrentMode(ControllerMode.AUDIO);
			// The mode is set before starting, so a failure below must reset it to NONE.
			if(deviceActive) {
				device.startAudio();
				return;
			}
			this.ensureControllerActive();
			commandQueue.startAudioOutput();
			try {
				// A recorder failure undoes the output start, resets the mode and reports
				// FAIL_TO_START_AUDIO.
				audioSession.startRecording();
			} catch (Exception e) {
				commandQueue.stopAudioOutput();
				this.resetMode();
				this.onError(ErrorState.FAIL_TO_START_AUDIO, "");
			}
		} else {
			this.onError(ErrorState.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * The key is stored even if starting the recorder failed, which also wakes any session waiter.
	 */
	protected void startAudioWithSessionKey(byte[] key) {
		if(this.getCurrentMode() == ControllerMode.NONE) {
			this.setCurrentMode(ControllerMode.AUDIO);
			// Unlike startAudio, this has no device-mode branch and always starts the audio
			// objects.
			this.ensureControllerActive();
			commandQueue.startAudioOutput();
			try {
				audioSession.startRecording();
			} catch (Exception e) {
				commandQueue.stopAudioOutput();
				this.resetMode();
				this.onError(ErrorState.FAIL_TO_START_AUDIO, "");
			}
			this.setSessionKey(key);
		} else {
			this.onError(ErrorState.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	protected void deleteDeviceController() {
		this.logDebug("[deleteBBDeviceController]");
		// The transport matching the connection type is stopped before release, and device is left
		// null.
		if(device != null) {
			this.logDebug("[deleteBBDeviceController] Checkpoint 1");
			if(device.getConnectionType() == CalibrationListener.AudioMode.AUDIO) {
				this.logDebug("[deleteBBDeviceController] Checkpoint 2");
				device.stopAudio();
				this.logDebug("[deleteBBDeviceController] Checkpoint 3");
			} else if(device.getConnectionType() == CalibrationListener.AudioMode.USB) {
				this.logDebug("[deleteBBDeviceController] Checkpoint 4");
				device.stopUsb();
				this.logDebug("[deleteBBDeviceController] Checkpoint 5");
			}
			this.logDebug("[deleteBBDeviceController] deleteBBDeviceController");
			device.release();
			device = null;
		}
		this.logDebug("[deleteBBDeviceController] End");
	}

	protected void markDisposed() {
		if(!deviceActive) {
			this.ensureControllerActive();
		}
		disposed = true;
		commandQueue.clearCurrentCommand();
	}

	protected void setHeadsetInserted(boolean inserted) {
		this.ensureControllerActive();
		// Volume is adjusted only on a change from false to true after a plug event with a
		// microphone, so repeated calls do not reset it.
		if(headsetInserted != inserted && inserted && headsetReceiver.plugEventReceived && headsetReceiver.headsetPlugged) {
			this.adjustVolume();
		}
		headsetInserted = inserted;
	}

	protected boolean isHeadsetInserted() {
		this.ensureControllerActive();
		return headsetInserted;
	}

	/**
	 * Releases the device or audio objects, then unregisters the receiver. After this, every
	 * guarded method throws IllegalStateException.
	 */
	protected void releaseController() {
		if(deviceActive) {
			try {
				// A failing device release is reported as the deleted state.
				device.release();
				device = null;
			} catch (Exception e) {
				throw new IllegalStateException("EmvSwipeController has been deleted already");
			}
			deviceActive = false;
		} else {
			this.ensureControllerActive();
		}
		// The audio objects are stopped in both modes before the receiver is unregistered, which
		// also restores the saved volume.
		commandQueue.stopAudioOutput();
		audioSession.stopRecording();
		this.unregisterHeadsetReceiver();
		if(ControllerConfig.enabled && !autoConfigActive) {
			ControllerConfig.activate();
		}
	}

	protected static Hashtable<String, String> parseTlvString(String tlv) {
		return TlvUtil.decodeTlvData(tlv);
	}

	/**
	 * Tracks headset state. Plug and unplug events are handled only in AUDIO or NONE mode.
	 */
	private class HeadsetPlugReceiver extends BroadcastReceiver {
		private EmvSwipeController controller;
		private boolean headsetPlugged = false;
		/**
		 * Set by the first plug broadcast. setHeadsetInserted waits for it before adjusting the
		 * volume.
		 */
		private boolean plugEventReceived = false;

		private HeadsetPlugReceiver(EmvSwipeController controller) {
			this.controller = controller;
		}

		public void onReceive(Context context, Intent intent) {
			if(controller.getCurrentMode() != ControllerMode.AUDIO && controller.getCurrentMode() != ControllerMode.NONE) {
				return;
			}
			if(intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
				plugEventReceived = true;
				int state = intent.getExtras().getInt("state");
				int microphone = intent.getExtras().getInt("microphone");
				// Counts as plugged only with a microphone, since the reader needs the input line.
				headsetPlugged = state != 0 && microphone != 0;
				final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if(headsetPlugged) {
					// Settings are reloaded before the plug is reported, so the decoder matches
					// them when the caller reacts.
					EmvSwipeController.this.refreshAudioSettings(false);
					if(EmvSwipeController.headsetInserted) {
						controller.onDevicePlugged();
					}
					// These models need the recorder restarted after plugging in
					if((Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID2")
							|| Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB612")
							|| Build.MODEL.equalsIgnoreCase("ME525+")) && EmvSwipeController.audioSession.isRecording()) {
						EmvSwipeController.audioSession.stopRecording();
						try {
							// The recorder is stopped, left idle for 200 ms, then started again. A
							// failed restart is ignored.
							Thread.sleep(200L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						try {
							EmvSwipeController.audioSession.startRecording();
						} catch (Exception e) {
						}
					}
					// Volume is set to the link level after every plug that has a microphone.
					EmvSwipeController.this.adjustVolume();
				} else {
					if(EmvSwipeController.headsetInserted) {
						controller.onDeviceUnplugged();
					}
					// An unplugged device is released. If it was on audio, audio mode is restarted
					// so that a later plug can be detected again.
					if(EmvSwipeController.deviceActive) {
						// The connection type is read before release, because device becomes null
						// right after.
						CalibrationListener.AudioMode connectionMode = EmvSwipeController.device.getConnectionType();
						EmvSwipeController.deviceActive = false;
						EmvSwipeController.device.stopAudio();
						EmvSwipeController.device.release();
						EmvSwipeController.device = null;
						if(connectionMode == CalibrationListener.AudioMode.AUDIO) {
							EmvSwipeController.this.resetMode();
							// resetMode comes first because startAudio acts only from NONE.
							EmvSwipeController.this.startAudio();
						}
					}
					// Clearing the session forces the next request to handshake again, and
					// markDisposed drops replies still arriving from the removed device.
					EmvSwipeController.sessionKey = null;
					EmvSwipeController.this.markDisposed();
					// Volume returns to 0 after unplugging, after 300 ms on a separate thread when
					// delayed volume is on. One specific model gets the maximum instead, the
					// reverse of its 0 on plug.
					if(ControllerConfig.useDelayedVolume) {
						(new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(300L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
								EmvSwipeController.this.logDebug("[onReceive] setStreamVolume : 0 (1)");
							}
						})).start();
					} else if(Build.MODEL.equalsIgnoreCase("vivo S11t")) {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
						EmvSwipeController.this.logDebug("[onReceive] setStreamVolume (Max vol) : " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + " (2)");
					} else {
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
						EmvSwipeController.this.logDebug("[onReceive] setStreamVolume : 0 (3)");
					}
					// A running auto-config is also ended with ControllerConfig.activate, the same
					// call stopAutoConfig makes.
					if(ControllerConfig.enabled) {
						ControllerConfig.activate();
					}
				}
			}
		}

		private boolean isHeadsetPlugged() {
			return headsetPlugged;
		}
	}
}
