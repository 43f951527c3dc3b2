/*
 * Runs one command-and-response exchange with a reader attached through the phone's audio jack.
 * The command bytes play as 8-bit stereo audio on the music stream while the microphone is
 * recorded, and every buffer is fed sample by sample to a tone decoder until a whole frame
 * arrives. runCommand builds the command, raises the volume and plays it, then loops over reads,
 * using the read count as its clock: it resends while waiting for an ACK, times out, and turns
 * each frame into a State through ResponseParser. Each result goes to the Handler as a message,
 * and final results also stop recording, free both audio tracks and restore the old volume. The
 * state field also tracks the phase of the exchange, and later branches test it; swipe-then-PIN,
 * PIN-then-EPB and batch APDU runs replay audio and reset counters inside the same loop.
 */
package com.bbpos.cswiper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.bbpos.cswiper.CSwiperController.DecodeResult;

import java.util.ArrayList;
import java.util.HashMap;

final class AudioCommandRunner implements Runnable {

	/**
	 * Every State is posted to the Handler by its ordinal in arg1, so reordering or inserting
	 * constants changes the numbers a receiver sees.
	 */
	enum State {
		IDLE,
		FAIL_TO_START,
		ERROR,
		INTERRUPTED,
		TIMEOUT,
		NO_DEVICES_DETECTED,
		NO_DEVICE_INFO_DETECTED,
		NO_BATTERY_VOLTAGE_DETECTED,
		NO_KSN_DETECTED,
		NO_ACK_DETECTED,
		NO_EXCHANGE_DATA_RESPONSE_DETECTED,
		NO_APDU_RESPONSE_DETECTED,
		NO_ENCRYPTED_DATA_DETECTED,
		
		RECORDING_INFO,
		RECORDING_KSN,
		RECORDING_CARD,
		RECORDING_ACK,
		RECORDING_PIN,
		RECORDING_EPB,
		CARD_SWIPE_ENABLED,
		INVALID_INPUT_DATA,
		FAIL_TO_START_CARD_SWIPE,
		INVALID_WORKING_KEYS,
		WORKING_KEYS_RECEIVE_FAILED,
		PIN_ENTRY_ENABLED,
		FAIL_TO_ENTER_PIN_ENTRY,
		SET_MASTER_KEY_SUCC,
		SET_MASTER_KEY_FAIL,
		
		CARD_SWIPE_DETECTED,
		PIN_ENTRY_CANCEL,
		EPB_DETECTED,
		
		DECODING_INFO,
		DECODING_KSN,
		DECODING_CARD,
		DECODING_PIN,
		DECODING_EPB,
		
		DECODE_DEVICE_INFO_SUCCESS,
		DECODE_BATTERY_VOLTAGE_SUCCESS,
		DECODE_KSN_SUCCESS,
		DECODE_CARD_SUCCESS,
		DECODE_PIN_SUCCESS,
		DECODE_EPB_SUCCESS,
		
		DECODE_DEVICE_INFO_FAIL,
		DECODE_BATTERY_VOLTAGE_FAIL,
		DECODE_KSN_FAIL,
		DECODE_CARD_FAIL,
		DECODE_PIN_FAIL,
		DECODE_EPB_FAIL,
		DECODE_ACK_FAIL,
		
		DECODE_CARD_WITH_PIN_ENTRY_REQUIRED,
		DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED,
		DECODE_EXCHANGE_DATA_RESPONSE_SUCC,
		DECODE_EXCHANGE_DATA_FAIL,
		FAIL_TO_EXCHANGE_DATA,
		DECODE_APDU_RESPONSE_SUCC,
		DECODE_APDU_RESPONSE_FAIL,
		FAIL_TO_EXCHANGE_APDU,
		BATCH_EXCHANGE_APDU_SUCC,
		
		DECODE_ENCRYPTED_DATA_SUCCESS,
		DECODE_ENCRYPTED_DATA_FAIL,
		FAIL_TO_ENCRYPT_DATA,
		
	}

	/**
	 * Number of record buffers per second of audio, and so the unit for every timing value below:
	 * 25 on API 7, the XT702 model and Sony Ericsson devices, 100 elsewhere.
	 */
	private static final int samplesPerUnit;

	static {
		samplesPerUnit = (Build.VERSION.SDK_INT == 7 || Build.MODEL.equalsIgnoreCase("XT702") || (Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson")) ? 25 : 100);
	}

	private static final int sampleRate = 44100;
	/**
	 * Samples per read, so one read covers 1/samplesPerUnit seconds: 441 samples (10 ms) at 100
	 * reads per second, or 1764 samples (40 ms) at 25.
	 */
	private static final int bufferLength = sampleRate / samplesPerUnit;
	private static final int oneUnit = 1 * samplesPerUnit;
	/**
	 * These limits count reads, so N * samplesPerUnit means N seconds: 120 s for PIN entry, 5 s
	 * for the EPB after a PIN, 1 s as the resend margin.
	 */
	private static final int timeoutLimit = 120 * samplesPerUnit;
	private static final int delayLimit = 5 * samplesPerUnit;
	private static final int minUnits = 1 * samplesPerUnit;
	/**
	 * How long a PIN or working-key command waits for its first ACK, resending meanwhile: 3 s, or
	 * 15 s when the extendedWait flag is set.
	 */
	private static final int maxWaitUnits = (DeviceFlags.isSet(DeviceFlags.extendedWait) ? 15 * samplesPerUnit : 3 * samplesPerUnit);
	
	private boolean running;
	/**
	 * The last State posted through notifyState or notifyStateWithData; the read loop branches on
	 * it (RECORDING_CARD, RECORDING_PIN, RECORDING_EPB, INTERRUPTED) to tell which phase it is in.
	 */
	private State state;
	private CommandBuilder.CommandType command;
	/**
	 * commandData is what runCommand plays first and resends; pinCommandData is the second phase
	 * played after a card is read, and startCommand also overwrites it.
	 */
	private byte[] commandData = null;
	private byte[] pinCommandData = null;
	/**
	 * Caller's timeout converted to a count of reads; swipe and exchange commands use it as their
	 * no-data limit.
	 */
	private int timeout;
	private HashMap<String, Object> params;

	/**
	 * Command groups fixed in the constructor; a command can sit in several groups (for example
	 * ENABLE_SWIPE_WITH_PIN_BY_COMMAND is swipe, PIN-or-WK and PIN), and the loop combines them.
	 */
	private boolean isInfoCommand;
	private boolean isExchangeCommand;
	private boolean isKsnCommand;
	private boolean isSwipeCommand;
	private boolean isPinOrWkCommand;
	private boolean isPinCommand;

	private CSwiperController.DecodeResult decodeResult;

	private AudioRecord recordTrack;
	private KeyScheme toneDecoder;

	private AudioTrack playTrack;

	private Handler handler;
	private Context context;
	private AudioManager audioManager;
	/**
	 * Music volume read at construction; releaseResources puts it back after runCommand has raised
	 * it.
	 */
	private int originalVolume;

	private HashMap<String, String> deviceInfo;
	private String batteryVoltage = "";
	private String ksn = "";
	/**
	 * Filled by both the card-data parse and the EPB parse, so a swipe-with-PIN result holds
	 * fields from both responses.
	 */
	private HashMap<String, String> cardData = new HashMap<String, String>();
	/**
	 * Reset to -1 before each run and filled from a failing ACK; passed as arg1 with
	 * INVALID_INPUT_DATA, INVALID_WORKING_KEYS and similar results.
	 */
	private int errorCode = -1;
	private int pinResult = 0;
	private boolean pinEntryEnabled = false;
	private String apduResponse = "";
	private HashMap<String, String> encryptedData = null;
	private HashMap<String, Object> exchangeData = null;
	
	/**
	 * Batch state: one built command per entry of the caller's map, the results keyed by the same
	 * map keys, and the position of the command being played.
	 */
	private ArrayList<byte[]> batchCommands;
	private HashMap<Integer, String[]> batchData;
	private HashMap<Integer, String> batchResults;
	private int batchIndex = 0;          // current index for the batch commands

	public AudioCommandRunner(Handler handler, Context context, CommandBuilder.CommandType command, HashMap<String, Object> params) {
		this.handler = handler;
		this.context = context;
		this.command = command;
		this.params = params;
        // params must hold "timeout" as a Double in seconds; adding 0.5 before truncating rounds
        // half up, e.g. 30.0 s at 100 reads per second gives (int)(30.5 * 100) = 3050 reads.
        timeout = (int)((((Double)params.get("timeout")) + 0.5) * samplesPerUnit);
        
		running = false;
		state = State.IDLE;

        isInfoCommand = (this.command == CommandBuilder.CommandType.GET_DEVICE_INFO || 
        		this.command == CommandBuilder.CommandType.GET_BATTERY_VOLTAGE);
        isExchangeCommand = (this.command == CommandBuilder.CommandType.EXCHANGE_DATA ||
        		this.command == CommandBuilder.CommandType.EXCHANGE_APDU ||
        		this.command == CommandBuilder.CommandType.SET_KEY ||
				this.command == CommandBuilder.CommandType.SET_MASTER_KEY ||
				this.command == CommandBuilder.CommandType.ENCRYPT_EXTERNAL_DATA);
        isKsnCommand = (this.command == CommandBuilder.CommandType.GET_KSN ||
        		this.command == CommandBuilder.CommandType.GET_KSN_BY_COMMAND);
        isSwipeCommand = (this.command == CommandBuilder.CommandType.ENABLE_SWIPE ||
        		this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK ||
				this.command == CommandBuilder.CommandType.ENABLE_SWIPE_FOR_CPIN ||
        		this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN ||
        		this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND ||
				this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK_AND_AMOUNT ||
				this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER);
        isPinOrWkCommand = (this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK ||
                (this.command == CommandBuilder.CommandType.ENABLE_SWIPE_FOR_CPIN) ||
        		this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND ||
				this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK_AND_AMOUNT ||
				this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_RANDOM_NUMBER ||
				this.command == CommandBuilder.CommandType.PIN_ENTRY_BY_COMMAND);
        isPinCommand = (this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN || 
        		this.command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND ||
        		this.command == CommandBuilder.CommandType.PIN_ENTRY_BY_COMMAND);
        
        // The volume is saved before anything changes it, so the restore in releaseResources
        // returns to the caller's level.
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds every batch command up front from the "data" map, where each value is {keyIndex,
	 * time, data}, and loads the first into commandData; the map needs at least one entry for
	 * get(0) to succeed.
	 */
	private void prepareBatch() {
		AudioLinkLayerSettings audioLinkLayerSettings = (AudioLinkLayerSettings)params.get("audioLinkLayerSettings");
		int batchSize = 0;
		batchCommands = new ArrayList<byte[]>();
		batchData = (HashMap<Integer, String[]>) params.get("data");
		batchResults = new HashMap<Integer, String>();
		batchIndex = 0;
		
		// Entries are walked in the map's keySet order; the result lookups in runCommand use the
		// same keySet().toArray() order, so batchIndex i means the i-th key in both places as long
		// as the map is unchanged.
		for (Object index: batchData.keySet().toArray()) {
			String[] values = batchData.get(index);
			HashMap<String, Object> batchParams = new HashMap<String, Object>();
			batchParams.put("audioLinkLayerSettings", audioLinkLayerSettings);
			// needStopTone is true only for the first command built and false for all later ones.
			batchParams.put("needStopTone", batchSize++ == 0);
			batchParams.put("keyIndex", values[0]);
			batchParams.put("time", values[1]);
			batchParams.put("data", values[2]);
			
			batchCommands.add(CommandBuilder.buildCommand(command, batchParams));
		}
		commandData = batchCommands.get(batchIndex);
	}
	
	/**
	 * Moves to the next prepared command and returns false once every key has been used or if that
	 * command built to null, which tells the caller to report the collected results.
	 */
	private boolean nextBatchCommand() {
		batchIndex++;
		if (batchIndex == batchData.keySet().toArray().length)
			return false;
		
		commandData = batchCommands.get(batchIndex);
		if (commandData == null)
			return false;
		
		return true;
	}
	
	/**
	 * Builds a command and plays it at once without touching the read loop, so its response is
	 * decoded by a runCommand loop that is already running; null params do nothing.
	 */
	final void startCommand(CommandBuilder.CommandType command, HashMap<String, Object> params) {
		if (params == null)
			return;
		// SEND_PIN_KEY_LOCATION is only sent after an ACK has set pinEntryEnabled; otherwise the
		// call is skipped without any message.
		if (!(command == CommandBuilder.CommandType.SEND_PIN_KEY_LOCATION && pinEntryEnabled == false)) {
			errorCode = -1;
			pinCommandData = CommandBuilder.buildCommand(command, params);
			if (pinCommandData.length == 0) {
				finishWithMessage(State.FAIL_TO_START, "Failed to start command");
				return;
			}

			if (!playBytes(pinCommandData)) {
				finishWithMessage(State.FAIL_TO_START, "Failed to start command");
				return;
			}
		}
	}

	/**
	 * Clearing running ends the read loop after the current read, which reports INTERRUPTED; the
	 * state change also makes a frame decoded in that pass finish as INTERRUPTED.
	 */
	final void interrupt() {
		running = false;
		state = State.INTERRUPTED;
	}

	@Override
	public final void run() {
		runCommand();
	}
	
	/**
	 * Exactly one final message is posted per run, each through finishWithMessage or
	 * finishWithData, which also free the audio resources; intermediate messages only change state
	 * and the loop keeps running.
	 */
	final void runCommand() {
		boolean success;
		int volume;
		running = true;
		short[] samples, samples1ms;
		byte[] frameBytes;
		int bufferLength = AudioCommandRunner.bufferLength;
		AudioLinkLayerSettings audioLinkLayerSettings = (AudioLinkLayerSettings)params.get("audioLinkLayerSettings");
		// Urgent-audio priority helps the reads keep up with the recorder so buffers are not lost
		// between reads.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// A recorder left from an earlier run on this instance is stopped and freed before a new
		// one claims the microphone.
		if (recordTrack != null) {
			recordTrack.stop();
			recordTrack.release();
		}
		// 44100 Hz mono 16-bit with a buffer of sampleRate * 5 = 220500 bytes, about 2.5 s of
		// audio, more than any single read asks for.
		recordTrack = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, sampleRate * 5);
		success = !(recordTrack == null || ((recordTrack != null) && (recordTrack.getState() == AudioRecord.STATE_UNINITIALIZED)));
		if (!success) {
			if (recordTrack != null) { 
				recordTrack.release();
				recordTrack = null;
			}
			finishWithMessage(State.FAIL_TO_START, "Failed to start recording");
			return;
		}

		// State 0 is STATE_UNINITIALIZED, so recording starts only on an initialized recorder.
		if (recordTrack.getState() != 0)
			recordTrack.startRecording();
		if (recordTrack == null || recordTrack.getState() == AudioRecord.STATE_UNINITIALIZED) {
			success = false;
		}
		if (!success) {
			finishWithMessage(State.FAIL_TO_START, "Failed to start recording");
			return;
		}

		// GET_KSN, ENABLE_SWIPE and PIN_ENTRY use the legacy format; the two swipe-with-PIN
		// commands build both phases now, with the PIN phase kept in pinCommandData until a card
		// is decoded.
		if (command == CommandBuilder.CommandType.GET_KSN ||
			command == CommandBuilder.CommandType.ENABLE_SWIPE || 
			command == CommandBuilder.CommandType.PIN_ENTRY) {
			commandData = CommandBuilder.buildLegacyCommand(command, params);
		} else if (command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN) {
			commandData = CommandBuilder.buildLegacyCommand(CommandBuilder.CommandType.ENABLE_SWIPE, params);
			pinCommandData = CommandBuilder.buildLegacyCommand(CommandBuilder.CommandType.PIN_ENTRY, params);
		} else if (command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
			commandData = CommandBuilder.buildCommand(CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND, params);
			pinCommandData = CommandBuilder.buildCommand(CommandBuilder.CommandType.PIN_ENTRY_BY_COMMAND, params);
        } else if (command == CommandBuilder.CommandType.BATCH_EXCHANGE_APDU) {
			prepareBatch();
        } else {
			commandData = CommandBuilder.buildCommand(command, params);
		}
		// An empty build counts as failure too, so nothing is played and the recorder is freed.
		if (commandData == null || commandData.length == 0) {
			finishWithMessage(State.FAIL_TO_START, "Failed to start command");
			return;
		}
		
			// Volume is set to the stream maximum plus the link settings' offset, and set only
			// when it differs from the current level.
			volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volume += audioLinkLayerSettings.getVolumeOffset();
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_VIBRATE);
			}

		// A new decoder for each run, so no state from a previous exchange carries over.
		toneDecoder = audioLinkLayerSettings.createDecoder(null);

		// drain the record buffer
		if (RecorderConfig.drainBeforePlay) {
			// Reads and discards samplesPerUnit buffers, about one second of audio, so earlier
			// audio is not decoded as part of the response.
			samples1ms = new short[bufferLength];
			for (int i = 1 * samplesPerUnit; running && i-- > 0; ) {
				int bytes;
				bytes = recordTrack.read(samples1ms, 0, bufferLength);
				if (bytes <= 0) {
					finishWithMessage(State.ERROR, "Record failed");
					return;
				}
			}
		}

		// playBytes
		if (!playBytes(commandData)) {
			finishWithMessage(State.FAIL_TO_START, "Failed to start command");
			return;
		}
		
		// record and decode the response
		int recordBufferLength = 0;
		short[] recordBufferShorts = new short[bufferLength];

		recordBufferLength = bufferLength;
		double value;
		int timeoutValue, timeoutCounter, resendCounter;
		boolean shouldResend;
		// Play time in seconds: 8-bit stereo uses two bytes per sample frame, so 8820 bytes take
		// 8820 / 88200 = 0.1 s.
		value = (double)commandData.length / (double)(sampleRate * 2);
		// PIN_ENTRY_BY_COMMAND waits up to 120 s and clears pinEntryEnabled until its ACK sets it;
		// swipe and exchange commands use the caller's timeout; other commands wait for the play
		// time plus the command's response time plus one second.
		if (command == CommandBuilder.CommandType.PIN_ENTRY_BY_COMMAND) {
			pinEntryEnabled = false;
			timeoutValue = timeoutLimit;
		} else if (isSwipeCommand || isExchangeCommand) {
			timeoutValue = timeout;
		} else {
			// Example at 100 reads per second: a 0.1 s command with a 2 s response time gives 100
			// + (int)(2.1 * 100) = 310 reads.
			timeoutValue = oneUnit + (int)((value + ResponseParser.TlvTag.getResponseTime(command.ordinal())) * samplesPerUnit);
		}
		// Device flags override the computed limit: longTimeout fixes it at 30 s, doubleTimeout
		// doubles it.
		if (DeviceFlags.isSet(DeviceFlags.longTimeout)) {
			timeoutValue = 30 * samplesPerUnit;
		} else if (DeviceFlags.isSet(DeviceFlags.doubleTimeout)) {
			timeoutValue = timeoutValue * 2;
		}
		
		// The first state posted picks the phase the loop starts in; only a plain swipe starts in
		// RECORDING_CARD, so PIN and working-key swipes must get an enabling ACK first.
		if (isInfoCommand == true || isExchangeCommand == true)
			notifyState(State.RECORDING_INFO, "");
		else if (isKsnCommand == true)
			notifyState(State.RECORDING_KSN, "");
		else if (isSwipeCommand == true && isPinOrWkCommand == false)
			notifyState(State.RECORDING_CARD, "");
		else if (command == CommandBuilder.CommandType.PIN_ENTRY_BY_COMMAND)
			notifyState(State.RECORDING_PIN, "");
		else
			notifyState(State.RECORDING_ACK, "");
		
		// timeoutCounter measures time since the last phase change, resendCounter time since the
		// last resend; both grow by one per read.
		timeoutCounter = resendCounter = 0;
		dataSeen = false;
		shouldResend = false;
		// Commands that need an ACK before swiping start with swipeEnabled false, which turns on
		// the resend-and-wait block below.
		swipeEnabled = !isPinOrWkCommand;
        errorCode = -1;

		while (running) {
			int samplesRead;
			samplesRead = recordTrack.read(recordBufferShorts, 0, recordBufferLength);
			if (samplesRead <= 0) {
				finishWithMessage(State.ERROR, "Record failed");
				return;
			}

			timeoutCounter++;
			resendCounter++;

			samples = recordBufferShorts;
			frameBytes = new byte[0];
			// Samples go to the decoder until it reports a full frame; the rest of that buffer is
			// dropped.
			for (short sample : samples) {
				if (toneDecoder.decodeSample(sample)) {
					frameBytes = toneDecoder.getFrame();
					break;
				} else {
					// On the first data tag of a response, a card-format tag (FORMAT_ID_34 to
					// FORMAT_ID_55) in RECORDING_CARD posts CARD_SWIPE_DETECTED, and the EPB tag
					// in RECORDING_EPB posts EPB_DETECTED; dataSeen keeps this to one notice per
					// response.
					if ((!dataSeen) && toneDecoder.getStatus() == DecoderState.DecoderStatus.DATA && toneDecoder.hasDataTag()) {
						byte cardDataTag = toneDecoder.getDataTag();
						if (cardDataTag >= ResponseParser.TlvTag.FORMAT_ID_34.getValue() && cardDataTag <= ResponseParser.TlvTag.FORMAT_ID_55.getValue()) {
							if (isSwipeCommand && swipeEnabled && state == State.RECORDING_CARD) {
								notifyState(State.CARD_SWIPE_DETECTED, "");
							}
						} else if (cardDataTag == ResponseParser.TlvTag.COMMAND_GET_EPB.getValue()) {
							if (isPinCommand && swipeEnabled && state == State.RECORDING_EPB) {
								notifyState(State.EPB_DETECTED, "");
							}
						}
						dataSeen = true;
					}
				}
			}

			// Failure when a response started but the decoder fell back to IDLE with no frame, or
			// when no data arrived within timeoutValue reads; the command picks the reported
			// State, TIMEOUT by default.
			if ((((dataSeen && frameBytes.length == 0 && toneDecoder.getStatus() == DecoderState.DecoderStatus.IDLE) || (!dataSeen && timeoutCounter >= timeoutValue))) == true) {
				State failState = State.TIMEOUT;
				if (command == CommandBuilder.CommandType.GET_DEVICE_INFO)
					failState = State.NO_DEVICE_INFO_DETECTED;
				else if (command == CommandBuilder.CommandType.GET_BATTERY_VOLTAGE)
					failState = State.NO_BATTERY_VOLTAGE_DETECTED;
				else if (command == CommandBuilder.CommandType.SET_MASTER_KEY || command == CommandBuilder.CommandType.SET_KEY)
					failState = State.NO_ACK_DETECTED;
				else if (command == CommandBuilder.CommandType.ENCRYPT_EXTERNAL_DATA)
					failState = State.NO_ENCRYPTED_DATA_DETECTED;
				else if (command == CommandBuilder.CommandType.EXCHANGE_DATA) {
					// For EXCHANGE_DATA, params must hold "commandSetID" as an Integer; set 0x02
					// is reported like encryption and 0x04 like a key ACK.
					int commandSetID = (Integer)params.get("commandSetID");
					if (commandSetID == 0x02)
						failState = State.NO_ENCRYPTED_DATA_DETECTED;
					else if (commandSetID == 0x04)
						failState = State.NO_ACK_DETECTED;
					else
						failState = State.NO_EXCHANGE_DATA_RESPONSE_DETECTED;
				} else if (command == CommandBuilder.CommandType.EXCHANGE_APDU)
					failState = State.NO_APDU_RESPONSE_DETECTED;
				else if (isKsnCommand)
					failState = State.NO_KSN_DETECTED;

				// In a batch a missing response does not end the run: the current key gets an
				// empty result and the next command plays with fresh counters.
				if (command != CommandBuilder.CommandType.BATCH_EXCHANGE_APDU) {
					finishWithMessage(failState, "");
					return;
				} else {
					for (Object key: batchData.keySet().toArray()) {
						int batchKey = (Integer)key;
						if (batchKey == (Integer)batchData.keySet().toArray()[batchIndex]) {
							batchResults.put(batchKey, "");
							break;
						}
					}
					if (nextBatchCommand() == false) {
						finishWithData(State.BATCH_EXCHANGE_APDU_SUCC, -1, batchResults);
						return;
					} else {
						// play next command
						if (commandData == null || commandData.length == 0) {
							finishWithMessage(State.FAIL_TO_START, "Failed to start command");
							return;
						}
						timeoutCounter = 0;
						dataSeen = false;
						apduResponse = "";

						if (!playBytes(commandData)) {
							finishWithMessage(State.FAIL_TO_START, "Failed to start command");
							return;
						}
					}
				}
			}
			
			// Before its ACK arrives, a PIN/working-key or device-info command is resent while no
			// data is heard, until maxWaitUnits reads have passed; after that the run fails.
			if ((isPinOrWkCommand || command == CommandBuilder.CommandType.GET_DEVICE_INFO) && !swipeEnabled && !dataSeen) {
				if (timeoutCounter < maxWaitUnits) {
					if (state != State.RECORDING_PIN) {
						int units;
						value = (double)commandData.length / (double)(sampleRate * 2);
						// Resend interval is play time plus one second, and a resend happens only
						// if it fits before maxWaitUnits. Example at 100 reads per second,
						// maxWaitUnits 300, a 0.2 s command: units = 120, resend at read 120 (120
						// + 120 < 300), none at 240 (360 is not below 300).
						units = (int)((value * samplesPerUnit) + minUnits);
						if (resendCounter >= units && timeoutCounter + units < maxWaitUnits) {
							shouldResend = true;
						} else {
							shouldResend = false;
						}
					} else {
						shouldResend = false;
					}
					if (shouldResend) {
						resendCounter = 0;
						dataSeen = false;
						if (!playBytes(commandData)) {
							finishWithMessage(State.FAIL_TO_START, "Failed to start command");
							return;
						}
					}
				} else {
					// In RECORDING_PIN no resend is done, so a PIN phase with no ACK inside
					// maxWaitUnits fails as FAIL_TO_ENTER_PIN_ENTRY.
					if (isPinCommand && state == State.RECORDING_PIN) {
						finishWithMessage(State.FAIL_TO_ENTER_PIN_ENTRY, "");
						return;
					}
					if (command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK || command == CommandBuilder.CommandType.ENABLE_SWIPE_FOR_CPIN) {
						finishWithMessage(State.WORKING_KEYS_RECEIVE_FAILED, "");
					} else {
						finishWithMessage(State.FAIL_TO_START_CARD_SWIPE, "");
					}
					return;
				}
			}
			
			if (frameBytes.length > 0) {
                State resultState = null;
				int status = 0;
				byte[] bytes = ResponseParser.unpackFrame(frameBytes);
				// A frame that unpacks to more than one byte is parsed for content; null or
				// shorter goes to the failure branch, which asks ResponseParser for the decode
				// result.
				if (bytes != null && bytes.length > 1) {
					decodeResult = DecodeResult.DECODE_SUCCESS;
                    if (command == CommandBuilder.CommandType.GET_DEVICE_INFO) {
						deviceInfo = ResponseParser.parseDeviceInfo(bytes);
						if (deviceInfo == null) {
							decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
							resultState = State.DECODE_DEVICE_INFO_FAIL;
                        } else {
							resultState = State.DECODE_DEVICE_INFO_SUCCESS;
                        }
                    } else if (command == CommandBuilder.CommandType.GET_BATTERY_VOLTAGE) {
						value = ResponseParser.parseBatteryVoltage(bytes);
						if (value == -1) {
							decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
							resultState = State.DECODE_BATTERY_VOLTAGE_FAIL;
                        } else {
							batteryVoltage = Double.toString(value);
							resultState = State.DECODE_BATTERY_VOLTAGE_SUCCESS;
                        }
                    } else if (isKsnCommand) {
                        ksn = ResponseParser.parseKsn(bytes);
						if (ksn == null) {
							decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
							resultState = State.DECODE_KSN_FAIL;
                        } else {
							resultState = State.DECODE_KSN_SUCCESS;
                        }
                    } else if (command == CommandBuilder.CommandType.ENCRYPT_EXTERNAL_DATA) {
                        encryptedData = ResponseParser.parseEncryptedData(bytes);
                        if (encryptedData == null) {
                            decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                            resultState = State.DECODE_ENCRYPTED_DATA_FAIL;
                        } else {
                            resultState = State.DECODE_ENCRYPTED_DATA_SUCCESS;
                        }
					} else {
						final boolean shouldRefillKey, hasError;
						// An ACK or error response: status comes from the ACK only, so an error
						// response keeps status 0, and errorCode is parsed whenever status is 0.
						shouldRefillKey = ResponseParser.isAckResponse(bytes);
						hasError = ResponseParser.isErrorResponse(bytes);
						if (shouldRefillKey || hasError) {
							if (shouldRefillKey)
								status = ResponseParser.parseAckStatus(bytes);
							errorCode = (status == 0 ? ResponseParser.parseErrorCode(bytes) : -1);
							if (command == CommandBuilder.CommandType.SET_MASTER_KEY || command == CommandBuilder.CommandType.SET_KEY) {
								// SET_KEY shares the SET_MASTER_KEY states; status 1 means
								// success.
								resultState = (status == 1 ? State.SET_MASTER_KEY_SUCC : State.SET_MASTER_KEY_FAIL);
							} else if (state == State.RECORDING_PIN) {
								// In RECORDING_PIN the ACK carries the PIN-entry flag that
								// startCommand checks before sending SEND_PIN_KEY_LOCATION.
								pinEntryEnabled = ResponseParser.parsePinEntryStatus(bytes) == 1;
								resultState = (status == 1 ? State.PIN_ENTRY_ENABLED : State.FAIL_TO_ENTER_PIN_ENTRY);
                            } else {
                                if (command == CommandBuilder.CommandType.ENCRYPT_EXTERNAL_DATA) {
									encryptedData = null;
									resultState = State.DECODE_ENCRYPTED_DATA_FAIL;
	                            } else if (command == CommandBuilder.CommandType.EXCHANGE_DATA) {
									int commandSetID = (Integer)params.get("commandSetID");
												if (commandSetID == 0x02) {
										encryptedData = null;
										resultState = State.FAIL_TO_ENCRYPT_DATA;
									} else if (commandSetID == 0x04) {
										// ACK
										resultState = (status == 1 ? State.SET_MASTER_KEY_SUCC : State.SET_MASTER_KEY_FAIL);
									} else {
										exchangeData = null;
										resultState = State.FAIL_TO_EXCHANGE_DATA;
									}
                                } else if (command == CommandBuilder.CommandType.EXCHANGE_APDU || command == CommandBuilder.CommandType.BATCH_EXCHANGE_APDU) {
									apduResponse = "";
									resultState = State.FAIL_TO_EXCHANGE_APDU;
								} else {
							// Any other command treats status 1 as swipe enabled and anything else
							// as rejected input.
							resultState = (status == 1 ? State.CARD_SWIPE_ENABLED : State.INVALID_INPUT_DATA);
								}
							}
	                    } else {
	                    	if (ResponseParser.isPinResponse(bytes)) {
								pinResult = ResponseParser.parsePinResult(bytes);
								resultState = State.DECODE_PIN_SUCCESS;
							} else if (ResponseParser.isEpbResponse(bytes)) {
								// EPB fields are added to cardData beside the card fields already
								// stored, and the whole map is checked.
								ResponseParser.parseEpb(bytes, cardData);
								if (!ResponseParser.isEpbValid(cardData)) {
									decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
									resultState = State.DECODE_EPB_FAIL;
								} else {
									resultState = State.DECODE_EPB_SUCCESS;
								}
	                    	} else if (ResponseParser.isExchangeDataResponse(bytes)) {
                                exchangeData = ResponseParser.parseExchangeData(bytes);
                                if (exchangeData == null) {
                                    decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                                    resultState = State.DECODE_EXCHANGE_DATA_FAIL;
                                } else {
									// The response's own cmdSetID decides: 0x02 is parsed further
									// as encrypted data, any other is passed on as raw exchange
									// data.
									int cmdSetID = (Integer)exchangeData.get("cmdSetID");
                        			if (cmdSetID == 0x02) {
										encryptedData = ResponseParser.parseEncryptedExchangeData(exchangeData);
										if (encryptedData == null) {
											decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
											resultState = State.DECODE_ENCRYPTED_DATA_FAIL;
										} else {
											resultState = State.DECODE_ENCRYPTED_DATA_SUCCESS;
										}
                                    } else {
                                        resultState = State.DECODE_EXCHANGE_DATA_RESPONSE_SUCC;
                                    }
                                }
                            } else if (ResponseParser.isApduResponse(bytes)) {
                                apduResponse = ResponseParser.parseApduResponse(bytes);
                                if (apduResponse == null) {
                                    decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                                    resultState = State.DECODE_APDU_RESPONSE_FAIL;
                                } else {
                                    resultState = State.DECODE_APDU_RESPONSE_SUCC;
                                }
							} else {
								ResponseParser.parseCardData(bytes, cardData);
                    		  boolean cardValid = ResponseParser.isCardDataValid(bytes, cardData);
                    		  if (!cardValid) {
                        		decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
                        		resultState = State.DECODE_CARD_FAIL;
                    		  } else {
                       			// For swipe-with-PIN commands a card without a PIN-entry flag is
                       			// treated as needing a PIN.
                       			if (command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN || command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
									if (ResponseParser.hasPinEntryFlag(bytes)) {
										resultState = (ResponseParser.isPinEntryRequired(bytes) ? State.DECODE_CARD_WITH_PIN_ENTRY_REQUIRED : State.DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED);
									} else {
										resultState = State.DECODE_CARD_WITH_PIN_ENTRY_REQUIRED;
									}
								} else {
									resultState = State.DECODE_CARD_SUCCESS;
								}
							}
                        }
	                    }
					}
				} else {
					// Failure branch: a swipe failure is mapped to a communication error except in
					// the PIN and EPB phases, and a device timeout response becomes TIMEOUT with a
					// success decode result.
					decodeResult = ResponseParser.getDecodeResult(bytes);
					if (state == State.RECORDING_PIN) {
						resultState = State.DECODE_PIN_FAIL;
					} else if (state == State.RECORDING_EPB) {
						resultState = State.DECODE_EPB_FAIL;
					} else {
                        if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
                            decodeResult = DecodeResult.DECODE_COMM_ERROR;
                        }
                        if (command == CommandBuilder.CommandType.GET_DEVICE_INFO) {
							resultState = State.DECODE_DEVICE_INFO_FAIL;
                        } else if (command == CommandBuilder.CommandType.GET_BATTERY_VOLTAGE) {
							resultState = State.DECODE_BATTERY_VOLTAGE_FAIL;
                        } else if (command == CommandBuilder.CommandType.SET_MASTER_KEY || command == CommandBuilder.CommandType.SET_KEY) {
							resultState = State.DECODE_ACK_FAIL;
						} else {
							if (command == CommandBuilder.CommandType.ENCRYPT_EXTERNAL_DATA) {
								encryptedData = null;
								resultState = State.DECODE_ENCRYPTED_DATA_FAIL;
                            } else if (command == CommandBuilder.CommandType.EXCHANGE_DATA) {
								int commandSetID = (Integer)params.get("commandSetID");
                                if (commandSetID == 0x02) {
									encryptedData = null;
									resultState = State.DECODE_ENCRYPTED_DATA_FAIL;
								} else if (commandSetID == 0x04) {
									resultState = State.DECODE_ACK_FAIL;
								} else {
									exchangeData = null;
									resultState = State.DECODE_EXCHANGE_DATA_FAIL;
								}
                            } else if (command == CommandBuilder.CommandType.EXCHANGE_APDU || command == CommandBuilder.CommandType.BATCH_EXCHANGE_APDU) {
								apduResponse = "";
								resultState = State.DECODE_APDU_RESPONSE_FAIL;
							} else if (isKsnCommand) {
								resultState = State.DECODE_KSN_FAIL;
							} else if (bytes != null && bytes.length > 0 && ResponseParser.isTimeoutResponse(bytes)) {
								decodeResult = DecodeResult.DECODE_SUCCESS;
								resultState = State.TIMEOUT;
							} else {
								// The decode result is read again here, so a swipe failure from
								// this path survives the mapping above and ends the run below.
								decodeResult = ResponseParser.getDecodeResult(bytes);
								resultState = State.DECODE_CARD_FAIL;
							}
						}
					}
				}

				// interrupt() may have changed state during this pass; it wins over any parsed
				// result.
				if (state == State.INTERRUPTED) {
					finishWithMessage(State.INTERRUPTED, "");
					return;
				}

				if (resultState == State.TIMEOUT) {
					finishWithMessage(State.TIMEOUT, "");
					return;
                }

                if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
                    finishWithData(resultState, -1, decodeResult);
                    return;
                }

				// ACK results: if swipeEnabled is still false, a rejection ends the run with
				// errorCode as arg1, while an enabling ACK sets swipeEnabled and restarts
				// timeoutCounter so the swipe or PIN wait counts from the ACK.
				if (resultState == State.PIN_ENTRY_ENABLED || resultState == State.FAIL_TO_ENTER_PIN_ENTRY || resultState == State.CARD_SWIPE_ENABLED || resultState == State.INVALID_INPUT_DATA || resultState == State.INVALID_WORKING_KEYS) {
					if (!swipeEnabled) {
						if (resultState == State.INVALID_INPUT_DATA || resultState == State.INVALID_WORKING_KEYS) {
							if (command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK || command == CommandBuilder.CommandType.ENABLE_SWIPE_FOR_CPIN) {
								finishWithData(State.INVALID_WORKING_KEYS, errorCode, null);
							} else {
								finishWithData(State.INVALID_INPUT_DATA, errorCode, null);
                            }
                            return;
						} else if (resultState == State.CARD_SWIPE_ENABLED || resultState == State.PIN_ENTRY_ENABLED) {
							swipeEnabled = true;
							timeoutCounter = 0;
						} else if (resultState == State.FAIL_TO_ENTER_PIN_ENTRY) {
							finishWithData(State.FAIL_TO_ENTER_PIN_ENTRY, errorCode, null);
							return;
						}
					}
					if (!swipeEnabled) {
						if (command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_WK || command == CommandBuilder.CommandType.ENABLE_SWIPE_FOR_CPIN) {
							finishWithData(State.WORKING_KEYS_RECEIVE_FAILED, errorCode, null);
						} else {
                            finishWithData(State.FAIL_TO_START_CARD_SWIPE, errorCode, null);
                        }
                        return;
					}
                    // With swipeEnabled true the enabling ACK moves the phase to RECORDING_CARD or
                    // RECORDING_PIN (arg1 1) and clears dataSeen, so the next response's tag is
                    // checked again.
                    if (swipeEnabled) {
						if (resultState == State.CARD_SWIPE_ENABLED) {
							notifyState(State.RECORDING_CARD, "");
							dataSeen = false;
						} else if (resultState == State.PIN_ENTRY_ENABLED) {
							notifyStateWithData(State.RECORDING_PIN, 1, null);
							dataSeen = false;
                        }
                    }
                } else {
					if (resultState == State.DECODE_ENCRYPTED_DATA_SUCCESS) {
						finishWithData(resultState, -1, encryptedData);
                        return;
                    }
                    if (command == CommandBuilder.CommandType.EXCHANGE_DATA || command == CommandBuilder.CommandType.EXCHANGE_APDU) {
						if (resultState == State.DECODE_EXCHANGE_DATA_RESPONSE_SUCC) {
							finishWithData(resultState, -1, exchangeData);
                            return;
                        } else if (resultState == State.DECODE_APDU_RESPONSE_SUCC) {
							finishWithData(resultState, -1, apduResponse);
                            return;
						} else {
							finishWithData(resultState, errorCode, decodeResult);
                            return;
						}
					} else if (command == CommandBuilder.CommandType.BATCH_EXCHANGE_APDU) {
						// Batch: only an APDU decode failure with a non-success decode result ends
						// the run; an error ACK stores an empty response for the key and the batch
						// continues.
						if (resultState == State.DECODE_APDU_RESPONSE_FAIL && decodeResult != CSwiperController.DecodeResult.DECODE_SUCCESS) {
							finishWithData(resultState, errorCode, decodeResult);
							return;
						} else {
							if (batchData == null) {
								finishWithData(State.BATCH_EXCHANGE_APDU_SUCC, -1, batchResults);
								return;
							}
							
							// update the current batch result
							for (Object key: batchData.keySet().toArray()) {
								int batchKey = (Integer)key;
								if (batchKey == (Integer)batchData.keySet().toArray()[batchIndex]) {
									batchResults.put(batchKey, apduResponse);
									break;
								}
							}
							
							if (nextBatchCommand() == false) {
								finishWithData(State.BATCH_EXCHANGE_APDU_SUCC, -1, batchResults);
								return;
							} else {
								// play next command
								if (commandData == null || commandData.length == 0) {
									finishWithMessage(State.ERROR, "Recorder error -753");
									return;
								} else {
									timeoutCounter = 0;
									dataSeen = false;
									if (!playBytes(commandData)) {
										finishWithMessage(State.ERROR, "Recorder error -763");
										return;
									}
								}
							}
						}
					} else {
						if (resultState == State.DECODE_BATTERY_VOLTAGE_SUCCESS) {
							finishWithData(resultState, -1, batteryVoltage);
                            return;
                        } else if (resultState == State.DECODE_DEVICE_INFO_SUCCESS) {
							finishWithData(resultState, -1, deviceInfo);
                            return;
                        } else if (resultState == State.DECODE_KSN_SUCCESS) {
							finishWithData(resultState, -1, ksn);
                            return;
						}
						if (resultState == State.DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED || resultState == State.DECODE_EPB_SUCCESS) {
							// Both results return cardData with the card and, for EPB, the PIN
							// block fields; finalizeCardData runs before it is handed over.
							ResponseParser.finalizeCardData(cardData);
							finishWithData(resultState, -1, cardData);
                            return;
						}
						if (resultState == State.DECODE_CARD_SUCCESS || resultState == State.DECODE_CARD_WITH_PIN_ENTRY_REQUIRED) {
							// Swipe-with-PIN: after the card, the PIN phase gets 120 s, the PIN
							// command is played, and RECORDING_PIN is posted with arg1 1 for the
							// legacy command and 0 for the by-command form.
							if (command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN || command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
								timeoutCounter = 0;
								timeoutValue = timeoutLimit;
								// Resets swipeEnabled as at the start: true for the legacy
								// command, false for the by-command form, which then waits for a
								// PIN-entry ACK within maxWaitUnits.
								swipeEnabled = !isPinOrWkCommand;
								dataSeen = false;
								if (command == CommandBuilder.CommandType.ENABLE_SWIPE_WITH_PIN) {
									notifyStateWithData(State.RECORDING_PIN, 1, null);
								} else {
									notifyStateWithData(State.RECORDING_PIN, 0, null);
								}
								
								// playBytes
								if (!playBytes(pinCommandData)) {
									finishWithMessage(State.FAIL_TO_START, "Failed to start recording.");
									return;
								}
							} else {
								ResponseParser.finalizeCardData(cardData);
								finishWithData(resultState, -1, cardData);
								return;
                            }
						} else if (resultState == State.DECODE_PIN_SUCCESS) {
							// The PIN result code goes out as arg1 first; 0x0D then waits up to 5
							// s for the EPB, 0x0E ends as TIMEOUT, 0x0C, 0x10 and 0x11 end as
							// PIN_ENTRY_CANCEL.
							notifyStateWithData(State.DECODE_PIN_SUCCESS, pinResult, null);
							if (pinResult == 0x0D) {
								notifyState(State.RECORDING_EPB, "");
								timeoutValue = delayLimit;
								timeoutCounter = 0;
								dataSeen = false;
							} else if (pinResult == 0x0E) {
								finishWithMessage(State.TIMEOUT, "");
								return;
							} else if (pinResult == 0x0C) {
								finishWithMessage(State.PIN_ENTRY_CANCEL, "");
								return;
							} else if (pinResult == 0x10) {
								finishWithMessage(State.PIN_ENTRY_CANCEL, "");
								return;
							} else if (pinResult == 0x11) {
								finishWithMessage(State.PIN_ENTRY_CANCEL, "");
								return;
							} else {
								// Any other PIN code keeps the PIN phase open, posting
								// RECORDING_PIN with -1 and listening for the next response.
								notifyStateWithData(State.RECORDING_PIN, -1, null);
								dataSeen = false;
							}
						} else {
							finishWithData(resultState, errorCode, decodeResult);
                            return;
						}
					}
				}
			}
		}
		
		// Reached only when running was cleared outside the finish methods, that is by
		// interrupt().
		finishWithMessage(State.INTERRUPTED, "Interrupted.");
		return;
	}
	
	/**
	 * Resources are released before the final message is posted, and running is cleared so the
	 * loop cannot post again.
	 */
	private void finishWithMessage(State state, String message) {
		running = false;
		releaseResources();
		notifyState(state, message);
	}
	
	private void finishWithData(State state, int arg1, Object data) {
		running = false;
		releaseResources();
		notifyStateWithData(state, arg1, data);
	}
	
	/**
	 * Message what is 2, arg1 the State ordinal, arg2 the command ordinal, obj the text; setting
	 * this.state here is what moves the loop into a new phase.
	 */
	private void notifyState(State state, String message) {
		Message msg;
		this.state = state;
		msg = handler.obtainMessage(2, this.state.ordinal(), command.ordinal(), message);
		handler.sendMessage(msg);
	}

	/**
	 * Same message layout, but arg2 carries a caller value (PIN code, errorCode, flag) and obj the
	 * result object.
	 */
	private void notifyStateWithData(State state, int arg1, Object data) {
		Message msg;
		this.state = state;
		msg = handler.obtainMessage(2, this.state.ordinal(), arg1, data);
		handler.sendMessage(msg);
	}

	/**
	 * Stops and frees recorder and player when present, then restores the saved music volume; safe
	 * to call when either track is already null.
	 */
	private void releaseResources() {
		if (recordTrack != null) {
			if (recordTrack.getState() != 0)
				recordTrack.stop();
			recordTrack.release();
			recordTrack = null;
		}

		if (playTrack != null) {
			if (playTrack.getState() != 0) {
				playTrack.pause();
				playTrack.flush();
			}
			playTrack.release();
			playTrack = null;
		}

		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != originalVolume) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_VIBRATE);
		}
	}
    

	
	/**
	 * Replaces any previous player with a static track sized to the bytes and starts it; returns
	 * false if the track is uninitialized or not playing after play().
	 */
	private boolean playBytes(byte[] bytes) {
		boolean success;
		if (playTrack != null) {
			playTrack.pause();
			playTrack.flush();
			playTrack.release();
			playTrack = null;
		}

		// 8-bit stereo at 44100 Hz, matching the two-bytes-per-frame play time used for timeouts;
		// static mode needs the whole buffer written before play.
		playTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bytes.length, AudioTrack.MODE_STATIC);
		playTrack.write(bytes, 0, bytes.length);
		playTrack.setStereoVolume(1f, 1f);

		if (playTrack == null) {
			return false;
		} else {
			if (playTrack.getState() == 0) {
				playTrack.release();
				playTrack = null;
				success = false;
			} else {
				success = true;
			}
		}
		if (!success)
			return false;
		
		playTrack.play();
		success = playTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
		if (!success) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * swipeEnabled is true once the reader has accepted the command (or from the start for
	 * commands needing no ACK); dataSeen is true once the current response has begun, and is
	 * cleared for every new phase or resend.
	 */
	private boolean swipeEnabled = false;
	private boolean dataSeen = false;

	/**
	 * Values from the last successful decode of their kind; until then deviceInfo is null and the
	 * two strings are empty.
	 */
	final HashMap<String, String> getDeviceInfo() {
		return deviceInfo;
	}

	final String getBatteryVoltage() {
		return batteryVoltage;
	}

	final String getKsn() {
		return ksn;
	}
}
