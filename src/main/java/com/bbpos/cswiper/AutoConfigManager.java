/*
 * Finds audio link settings that let the reader talk to this phone, by trial and error. start
 * builds a step list (read KSN, then read device info) and a config list that holds only the
 * default settings, then calls tryNextConfig, which applies the next config and runs steps one by
 * one through runNextStep. Each step's reply comes back later through handleEvent, which turns the
 * reader state into a Result for handleResult. Success moves to the next step. On the first
 * failure of a run, more configs are appended, and every failure moves on to the next config. The
 * run ends with onAutoConfigCompleted once the steps pass again after a retry, or with error -12
 * when the configs run out.
 */
package com.bbpos.cswiper;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.bbpos.cswiper.AudioLinkLayerSettings.PowerMode;
import com.bbpos.cswiper.AudioLinkLayerSettings.SignalEdge;
import com.bbpos.cswiper.CSwiperController.CSwiperAutoConfigCallback;
import com.bbpos.cswiper.KeyScheme.KeyMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class AutoConfigManager {
	private CSwiperCore reader;
	/**
	 * Upper-cased with Locale.ENGLISH so the contains("HYUNDAI") and contains("GHONG") checks in
	 * addCandidateConfigs do not depend on the phone's locale.
	 */
	private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);
	private static final String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
	
	/**
	 * Each Step runs one of these against the reader; only the last three send a payload that is
	 * checked in the reply.
	 */
	private enum Command {
		GET_KSN,
		GET_DEVICE_INFO,
		ENABLE_SWIPE_WITH_RANDOM_NUMBER,
		EXCHANGE_DATA,
		EXCHANGE_APDU
	}

	/**
	 * The outcome classes that handleEvent reduces reader states to; handleResult picks which
	 * configs to append from them.
	 */
	private enum Result {
		SUCC, ERROR, TIMEOUT, BATCH_APDU_MISSING_DATA;
	}

	/**
	 * Selects which side of the starting volume computeVolumeLevels returns levels for.
	 */
	private enum Range {
		UPPER,
		LOWER,
		BOTH
	}
	
	/**
	 * Set by start and cleared by stop; while it is true, a second start call is ignored.
	 */
	private boolean running;
	/**
	 * Grows by one step each time DECODE_DEVICE_INFO_SUCCESS is handled, so the third step depends
	 * on the firmware read.
	 */
	private ArrayList<Step> steps;
	/**
	 * Queue of settings to try, with the default at index 0; reset sets it to null.
	 */
	private ArrayList<AudioLinkLayerSettings> configs;
	private String firmwareVersion = "";
	/**
	 * Index of the next config to try, so configIndex-1 is the config now applied to the reader.
	 */
	private int configIndex = 0;
	/**
	 * Index of the next step, so stepIndex-1 is the step whose reply handleEvent is waiting for.
	 */
	private int stepIndex = 0;
	/**
	 * Counts finished passes over the step list with the current config; tryNextConfig sets it
	 * back to 0.
	 */
	private int retryCount = 0;
	private AudioManager audioManager;
	private CSwiperAutoConfigCallback autoConfigCallback;
	/**
	 * Makes sure extra configs are appended only on the first failure of a run; without it, each
	 * failure would make the queue longer.
	 */
	private boolean errorHandled = false;

	public AutoConfigManager(CSwiperCore reader) {
		this.reader = reader;
		this.running = false;
		this.audioManager = (AudioManager) reader.getContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	final boolean isRunning() {
		return this.running;
	}
	
	/**
	 * Passing null and -1 to the reader's handleRecorderState ends the run. reset also drops the config list, so
	 * tryNextConfig must not be called after this.
	 */
	final void stop() {
		reset();
		this.running = false;
		this.reader.handleRecorderState(null, null, -1);
	}
	
	final void start(CSwiperAutoConfigCallback autoConfigCallback) {
		// A null callback or a run already in progress makes the call do nothing.
		if (autoConfigCallback != null && !this.running) {
			this.autoConfigCallback = autoConfigCallback;
			
			this.running = true;
			
			// Reset state
			reset();

			// A new step list replaces the old one, because reset leaves steps alone and the old
			// list may hold a firmware-specific third step.
			ArrayList<Step> steps = new ArrayList<Step>();
			steps.add(new Step(this.reader, Command.GET_KSN));
			steps.add(new Step(this.reader, Command.GET_DEVICE_INFO));
			this.steps = steps;
			
			ArrayList<AudioLinkLayerSettings> configs = new ArrayList<AudioLinkLayerSettings>();
			configs.add(createConfig());
			this.configs = configs;

			this.errorHandled = false;
			tryNextConfig();
		}
	}
	
	/**
	 * For ERROR and BATCH_APDU_MISSING_DATA, appends candidate configs, with the key scheme varied
	 * only for ERROR. For TIMEOUT, appends a volume and signal-edge sweep.
	 */
	private void handleResult(Result result) {
		if (result == Result.SUCC) {
			runNextStep();
		}
		else {
			Step step = this.steps.get(this.stepIndex-1);
			
			if (!errorHandled) {
				if (result == Result.ERROR) { // Input data error detected
					errorHandled = true;
					addCandidateConfigs(true);
				}
				else if (result == Result.TIMEOUT) {
					errorHandled = true;
						
					// A timeout on step 0 (GET_KSN) means no usable reply came at all, so only the
					// sweep is added; later timeouts add candidates first, then the sweep.
					if (this.stepIndex-1 == 0) { // fail at GetKsn()
						addSweepConfigs();
					}
					else {
						addCandidateConfigs(true);
						addSweepConfigs();
					}
				}
				else if (result == Result.BATCH_APDU_MISSING_DATA) {
					errorHandled = true;
					addCandidateConfigs(false);
				}
			}
			
			tryNextConfig();
		}
	}
	
	/**
	 * Returns true when the state was used by the auto-config run, and false for null or unlisted
	 * states so the caller can handle them. TIMEOUT, FAIL_TO_EXCHANGE_APDU and INTERRUPTED count
	 * as success. CARD_SWIPE_ENABLED is used without moving on, so the run waits for a later
	 * state.
	 */
	final boolean handleEvent(AudioCommandRunner.State message, Object obj, int errorCode) {
		if (message != null) {
			switch (message) {
				case DECODE_KSN_SUCCESS:
					handleResult(Result.SUCC);
					break;
				case CARD_SWIPE_ENABLED:
					break;
				case DECODE_DEVICE_INFO_FAIL:
				case DECODE_KSN_FAIL:
				case DECODE_APDU_RESPONSE_FAIL:
				case DECODE_CARD_FAIL:
				case DECODE_EXCHANGE_DATA_FAIL:
					handleResult(Result.ERROR);
					break;
				case NO_KSN_DETECTED:
				case NO_DEVICE_INFO_DETECTED:
				case NO_APDU_RESPONSE_DETECTED:
				case NO_EXCHANGE_DATA_RESPONSE_DETECTED:
				case WORKING_KEYS_RECEIVE_FAILED:
				case FAIL_TO_START_CARD_SWIPE:
					handleResult(Result.TIMEOUT);
					break;
				case TIMEOUT:
					handleResult(Result.SUCC);
					break;
				case FAIL_TO_EXCHANGE_APDU:
					handleResult(Result.SUCC);
					break;
				case INTERRUPTED:
					handleResult(Result.SUCC);
					break;
				case INVALID_WORKING_KEYS:
				case INVALID_INPUT_DATA:
					// The firmware decides whether this error code means the link is bad (try
					// another config) or that the data was simply rejected (treated as success).
					if (isRetryNeeded(errorCode)) {
						handleResult(Result.ERROR);
					}
					else {
						handleResult(Result.SUCC);
					}
					break;
				case FAIL_TO_EXCHANGE_DATA:
					if (isRetryNeeded(errorCode)) {
						handleResult(Result.ERROR);
					}
					else {
						handleResult(Result.SUCC);
					}
					break;
				case DECODE_DEVICE_INFO_SUCCESS:
					HashMap<String, String> ret = (HashMap<String, String>)obj;
					this.firmwareVersion = ret.get("firmwareVersion");

					// Picks the third step by firmware prefix: "1.7" exchanges APDUs, "1.10" and
					// "1.11" exchange data, and anything else enables swipe with a random number.
					if (this.firmwareVersion.startsWith("1.7")) {
						this.steps.add(new Step(this.reader, Command.EXCHANGE_APDU));
					}
					else if (this.firmwareVersion.startsWith("1.10")) {
						this.steps.add(new Step(this.reader, Command.EXCHANGE_DATA));
					}
                    else if (this.firmwareVersion.startsWith("1.11")) {
                        this.steps.add(new Step(this.reader, Command.EXCHANGE_DATA));
                    }
					else {
						this.steps.add(new Step(this.reader, Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER));
					}
					
					handleResult(Result.SUCC);
					break;
				case DECODE_EXCHANGE_DATA_RESPONSE_SUCC:
					ret = (HashMap<String, String>)obj;
					String data = ret.get("data");
					// stepIndex-1 is the step that sent the payload, and its reply must echo that
					// payload back; the comparison ignores case because both sides are hex text.
					Step step = this.steps.get(this.stepIndex-1);
					
					if (step.payload.equalsIgnoreCase(data)) {
						handleResult(Result.SUCC);
					}
					else {
						handleResult(Result.ERROR);
					}
					break;
				case BATCH_EXCHANGE_APDU_SUCC:
					HashMap<?, String> responseData = (HashMap<?, String>)obj;
					// A null map counts as all empty and leads to TIMEOUT. An empty map passes as
					// all success. A mix of filled and empty answers gives
					// BATCH_APDU_MISSING_DATA.
					boolean allSucc = responseData != null;
					boolean allEmpty = true;
					
					if (responseData != null) {
						for (Map.Entry<?, String> entry: responseData.entrySet()) {
							allSucc &= (entry.getValue() != null && entry.getValue().length() > 0);
							allEmpty &= (entry.getValue() == null || entry.getValue().length() == 0);
						}
					}
					
					if (allSucc) {
						handleResult(Result.SUCC);
					}
					else if (allEmpty) {
						handleResult(Result.TIMEOUT);
					}
					else {
						handleResult(Result.BATCH_APDU_MISSING_DATA);
					}
					break;
				default:
					return false;
			}
		}
		else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns false until device info has set firmwareVersion, and for unlisted versions. Error
	 * code 2 means retry for 1.5, 1.9 and 1.10; code 1 means retry for 1.6, 1.7, 1.8 and 1.11.
	 */
	private boolean isRetryNeeded(int errorCode) {
		if (this.firmwareVersion == null || this.firmwareVersion.length() == 0) { // device info unavailable, fail to detect FW version
			return false;
		}
		else if (this.firmwareVersion.startsWith("1.5")) {
			return (errorCode == 2 ? true : false);
		}
		else if (this.firmwareVersion.startsWith("1.6")) {
			return (errorCode == 1 ? true : false);
		}
		else if (this.firmwareVersion.startsWith("1.7")) {
			return (errorCode == 1 ? true : false);
		}
        else if (this.firmwareVersion.startsWith("1.8")) {
            return (errorCode == 1 ? true : false);
        }
		else if (this.firmwareVersion.startsWith("1.9")) {
			return (errorCode == 2 ? true : false);
		}
        else if (this.firmwareVersion.startsWith("1.10")) {
            return (errorCode == 2 ? true : false);
        }
        else if (this.firmwareVersion.startsWith("1.11")) {
            return (errorCode == 1 ? true : false);
        }

		return false;
	}

	/**
	 * Leaves steps, retryCount and errorHandled alone; start and tryNextConfig set those
	 * themselves.
	 */
	private void reset() {
		if (this.configs != null) {
			this.configs.clear();
			this.configs = null;
		}

		this.firmwareVersion = "";
		this.configIndex = 0;
		this.stepIndex = 0;
	}
	
	private void tryNextConfig() {
		// configs must be non-null, so this runs only between start and stop. Clearing
		// firmwareVersion makes isRetryNeeded return false until device info is read again under
		// the new settings.
		if (this.configIndex < this.configs.size()) {
			AudioLinkLayerSettings config = this.configs.get(this.configIndex++);
			this.reader.setAudioLinkSettings(config);
			this.firmwareVersion = "";
			this.stepIndex = 0;
			this.retryCount = 0;
			runNextStep();
		}
		else {
			autoConfigCallback.onAutoConfigError(-12);
			stop();
		}
	}

	/**
	 * Drives the chain: execute sends a command, its reply reaches handleEvent, and that calls
	 * back into here for the next step. When the steps run out, the list is run once more from
	 * step 0 before the config is accepted.
	 */
	private void runNextStep() {
		if (this.stepIndex < this.steps.size()) {
			Step step = this.steps.get(this.stepIndex++);
			step.execute();
		}
		else {
			this.retryCount++;
			
			if (this.retryCount < 2) {
				this.firmwareVersion = "";
				this.stepIndex = 0;
				runNextStep();
			}
			else {
				// Index 0 is the default config, so success with it reports true and no settings.
				// Otherwise the hex of the settings that worked is reported.
				if (this.configIndex-1 == 0) {
					this.autoConfigCallback.onAutoConfigCompleted(true, null);
				}
				else {
					AudioLinkLayerSettings config = this.configs.get(this.configIndex-1);
					this.autoConfigCallback.onAutoConfigCompleted(false, this.configs.get(this.configIndex-1).toSettingsHex());
				}
				stop();
			}
		}
	}
	
	private static AudioLinkLayerSettings createConfig() {
		return new AudioLinkLayerSettings();
	}
	
	/**
	 * Adds every pair of signal edge (last enum constant first) and volume from the BOTH range,
	 * except the default pair, which was already tried at index 0.
	 */
	private void addSweepConfigs() {
		AudioLinkLayerSettings origConfig = createConfig();
		int[] volumeLevels = computeVolumeLevels(origConfig.getVolumeOffset(), Range.BOTH);
		SignalEdge[] edges = SignalEdge.values();
		
		for (int j = edges.length-1;j >= 0;j--) {
			SignalEdge edge = edges[j];
			for (int k = 0;k < volumeLevels.length;k++) {
				int volume = volumeLevels[k];
				if (origConfig.getVolumeOffset() != volume || origConfig.getSignalEdge() != edge) {
					AudioLinkLayerSettings config = new AudioLinkLayerSettings();
					config.setVolumeOffset(volume);
					config.setSignalEdge(edge);
					this.configs.add(config);
				}
			}
		}
	}
	
	/**
	 * Nesting sets the order of trial: volume (default first, then lower) is outermost, then key
	 * mode, key scheme app id and power mode, with bits innermost. Neighbouring configs therefore
	 * differ mostly in bits.
	 */
	private void addCandidateConfigs(boolean includeKeyScheme) {
		AudioLinkLayerSettings origConfig = createConfig();
		int[] volumeLevels = computeVolumeLevels(origConfig.getVolumeOffset(), Range.LOWER);
		
		if (includeKeyScheme) {
			int[] bitsLevels = new int[] { 1, 2, 0 };
			PowerMode[] powerModes;
		    // Motorola phones try reduced power first; others try normal power first.
		    if (manufacturer.equalsIgnoreCase("motorola") ||
                    manufacturer.equalsIgnoreCase("moto")) {
                powerModes = new PowerMode[] { PowerMode.REDUCED, PowerMode.NORMAL };
            }
			else {
                powerModes = new PowerMode[] { PowerMode.NORMAL, PowerMode.REDUCED };
            }
			
			KeyMode[] keyModes;
			// Sony phones try DiffNew2K first.
			if (manufacturer.equalsIgnoreCase("Sony")) {
				keyModes = new KeyMode[] { KeyMode.DiffNew2K, KeyMode.NORMAL };
			}
			else {
				keyModes = new KeyMode[] { KeyMode.NORMAL, KeyMode.DiffNew2K };
			}
			
			int customKeySchemeAppID = 0;
			// Picks a key scheme app id by manufacturer or model; 0 means no device-specific id,
			// so only the default is tried.
			if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto") || manufacturer.contains("HYUNDAI") || model.contains("HYUNDAI")) {
				customKeySchemeAppID = 1;
			}
			else if (manufacturer.equalsIgnoreCase("lenovo")) {
				customKeySchemeAppID = 6;
			}
			else if (manufacturer.equalsIgnoreCase("Samsung") || manufacturer.contains("GHONG") || model.contains("GHONG")) {
				customKeySchemeAppID = 4;
			}
			else if (manufacturer.equalsIgnoreCase("Sony")) {
				customKeySchemeAppID = 0x22;
			}
			
			// the device specific id, if any, is tried before the default id 0
			int[] keySchemeAppIDs;
			if (customKeySchemeAppID == 0) {
				keySchemeAppIDs = new int[1];
			}
			else {
				keySchemeAppIDs = new int[2];
				keySchemeAppIDs[0] = customKeySchemeAppID;
			}
			
			for (int volumeIndex = 0;volumeIndex < volumeLevels.length;volumeIndex++) {
				int volume = volumeLevels[volumeIndex];
				
				for (int keyModesIndex = 0;keyModesIndex < keyModes.length;keyModesIndex++) {
					KeyMode keyMode = keyModes[keyModesIndex];
					
					for (int keySchemeAppIDIndex = 0;keySchemeAppIDIndex < keySchemeAppIDs.length;keySchemeAppIDIndex++) {
						int keySchemeAppID = keySchemeAppIDs[keySchemeAppIDIndex];
						
						for (int powerModesIndex = 0;powerModesIndex < powerModes.length;powerModesIndex++) {
							PowerMode powerMode = powerModes[powerModesIndex];
							
							for (int bitsIndex = 0;bitsIndex < bitsLevels.length;bitsIndex++) {
								int bits = bitsLevels[bitsIndex];
								
								for (int swapperType = 1; swapperType >= 0; swapperType--) {
									// Skips only the exact default combination, which index 0
									// already covers.
									if (origConfig.getBits() != bits || origConfig.getVolumeOffset() != volume || origConfig.getKeyMode() != keyMode || origConfig.getKeySchemeAppID() != keySchemeAppID || origConfig.getPowerMode() != powerMode) {
										AudioLinkLayerSettings config = new AudioLinkLayerSettings();
										config.setBits(bits);
										config.setVolumeOffset(volume);
										config.setKeyMode(keyMode);
										config.setKeySchemeAppID(keySchemeAppID);
										config.setPowerMode(powerMode);
										
										this.configs.add(config);
									}
								}
							}
						}
					}
				}
			}
		}
		else {
			// Without the key scheme, key mode and key scheme app id keep the
			// AudioLinkLayerSettings defaults; only bits, volume and power mode vary.
			int[] bitsLevels = new int[] { 1, 2, 0 };
			PowerMode[] powerModes;
			if (manufacturer.equalsIgnoreCase("motorola") ||
                manufacturer.equalsIgnoreCase("moto")) {
                powerModes = new PowerMode[] { PowerMode.REDUCED, PowerMode.NORMAL };
            }
			else {
                powerModes = new PowerMode[] { PowerMode.NORMAL, PowerMode.REDUCED };
            }
			
			for (int volumeIndex = 0;volumeIndex < volumeLevels.length;volumeIndex++) {
				int volume = volumeLevels[volumeIndex];
				
				for (int powerModesIndex = 0;powerModesIndex < powerModes.length;powerModesIndex++) {
					PowerMode powerMode = powerModes[powerModesIndex];
					
					for (int bitsIndex = 0;bitsIndex < bitsLevels.length;bitsIndex++) {
						int bits = bitsLevels[bitsIndex];
						
						for (int swapperType = 1; swapperType >= 0; swapperType--) {
							if (origConfig.getBits() != bits || origConfig.getVolumeOffset() != volume || origConfig.getPowerMode() != powerMode) {
								AudioLinkLayerSettings config = new AudioLinkLayerSettings();
								config.setBits(bits);
								config.setVolumeOffset(volume);
								config.setPowerMode(powerMode);
								
								this.configs.add(config);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Levels run from maxInputLevel-maxAudioVolume up to 0, with the given level first. Example:
	 * with a max volume of 15, maxInputLevel is 5 and volumeDiff is -10. For input -2 and BOTH,
	 * maxVolumeDiff is 8 and uScaling is 2+8=10, giving -2, then -3 to -10, then -1 and 0. LOWER
	 * gives just the first nine. An input below volumeDiff clamps maxVolumeDiff to 0.
	 */
	private int[] computeVolumeLevels(int inputLevel, Range range) {
		int loopCount = -inputLevel;
		
		int maxAudioVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int maxInputLevel = (int)(maxAudioVolume * 0.3333333333333333);
		int volumeDiff = maxInputLevel - maxAudioVolume;
		int maxVolumeDiff = inputLevel - volumeDiff;
		if (maxVolumeDiff < 0) {
			maxVolumeDiff = 0;
		}

		int uScaling;
		if (range == Range.BOTH) {
			uScaling = loopCount + maxVolumeDiff;
		}
		else if (range == Range.LOWER) {
			uScaling = maxVolumeDiff;
		}
		else {
			uScaling = loopCount;
		}
		
		// the given level first, then the lower levels, then the higher ones
		int[] volumes = new int[uScaling+1];
		int tmpIndex = 0;
		
		volumes[tmpIndex++] = inputLevel;
		
		if (range == Range.BOTH || range == Range.LOWER) {
			for (int i = 0;i < maxVolumeDiff;i++) {
				volumes[tmpIndex++] = inputLevel-1-i;
			}
		}
		
		if (range == Range.BOTH || range == Range.UPPER) {
			// Fills the slots left after the lower levels, counting up from inputLevel+1.
			for (int i = maxVolumeDiff;i < volumes.length-1;i++) {
				volumes[tmpIndex++] = inputLevel+1+(i-maxVolumeDiff);
			}
		}
		
		StringBuilder builder = new StringBuilder();
		for (int i = 0;i < volumes.length;i++) {
			builder.append(String.valueOf(volumes[i]) + ", ");
		}
		
		return volumes;
	}

	/**
	 * One command in the auto-config run. payload holds the random hex sent so the echo can be
	 * compared, and stays null for the KSN, device info and APDU steps.
	 */
	final class Step {
		private CSwiperCore reader;
		private Command command;
		private String payload;
		
		public Step(CSwiperCore reader, Command cmd) {
			this.reader = reader;
			this.command = cmd;
			this.payload = null;
		}
		
		public final void execute() {
			if (command == Command.GET_KSN) {
				this.reader.getKsn(false);
			}
			else if (command == Command.GET_DEVICE_INFO) {
				this.reader.getDeviceInfo(false);
			}
			else if (command == Command.ENABLE_SWIPE_WITH_RANDOM_NUMBER) {
				// 64 random bytes, sent as hex, that the reader is expected to return.
				byte[] apdu = new byte[64];
				new Random().nextBytes(apdu);
				this.payload = AudioLinkLayerSettings.toHexString(apdu);
				
				this.reader.enableSwipeWithRandomNumber(this.payload);
			}
			else if (command == Command.EXCHANGE_DATA) {
				// 200 random bytes for the exchange-data echo, matched in
				// DECODE_EXCHANGE_DATA_RESPONSE_SUCC.
				byte[] data = new byte[200];
				new Random().nextBytes(data);
				this.payload = AudioLinkLayerSettings.toHexString(data);
				
				this.reader.sendExchangeDataCommand(this.payload);
			}
			else if (command == Command.EXCHANGE_APDU) {
				HashMap<Integer, String[]> apdus = new HashMap<Integer, String[]>();
				new SimpleDateFormat("yyyyMMddhhmmss").format(new Date());
                String timestamp = "20130307111735";

				// The three batch entries are keyed 1 to 3, each holding three strings passed to
				// sendBatchApdu as they are; the reply map is judged in BATCH_EXCHANGE_APDU_SUCC.
				apdus.put(0x01, new String[] {
						"13",
						timestamp,
						"80FA00001036323030313030303336333436343132"
				});
				apdus.put(0x02, new String[] {
						"14",
						timestamp,
						"80FA00000806111111FFFFFFFF"
				});
				apdus.put(0x03, new String[] {
						"15",
						timestamp,
						"80FA050078000000000000000032303133303330353130313832392045444431383830353444354431443644363734464432453744423537313131462033373645423034414531323046343333463335304143413044323131423333353839313030303046203836424330373945414443423136333230313030800000"
				});
				this.reader.sendBatchApdu(apdus);
			}
		}
	}
}
