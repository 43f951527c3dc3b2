/*
 * Keeps one process-wide set of audio link settings in static fields, seeds them from per-model
 * tables keyed on the build model and manufacturer strings, and can search for working values by
 * live probing. runCalibration drives the search: it sends a frame through service, blocks in
 * waitForResponse until another thread calls notifyResponse or cancelCalibration, and steps
 * through filter, level, gain and frame-size candidates while reporting progress to listener. A
 * successful search is packed into an encrypted string that restoreSettings parses back, and
 * loadDeviceSettings switches between the saved result and the per-model defaults. listener,
 * service, audioPlayer and audioRecorder must be set before these methods run.
 */
package com.bbpos.bbdevice001;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

class AudioCalibrator {
	/**
	 * When true, every per-model getter returns its fixed fallback before reading any list: rate
	 * 11025, gain 0, pass 2, output 16, input 1, frame 7350, variant 1, NORMAL and flag 0. The
	 * four control flags are declared above the static block, so their initial values are in place
	 * when that block calls the getters.
	 */
	private static boolean useDefaultsOnly = false;
	/**
	 * Read only by getInputGainCode, where an unlisted model gets 2 while this is true and 0
	 * otherwise.
	 */
	private static boolean fallbackEnabled = true;
	/**
	 * Read by getSampleRate and getFrameSize: when true, models outside their lists get 3000
	 * instead of 11025 and 2000 instead of 7350.
	 */
	private static boolean alternateRate = false;
	/**
	 * Read only by getInputLevel, where it turns the last fallback from 25 into 1.
	 */
	private static boolean alternateLevel = false;

	/**
	 * Manufacturer tests are case-insensitive; both flags are fixed once at class load.
	 */
	private static boolean isSonyDevice = android.os.Build.MANUFACTURER.equalsIgnoreCase("SONY");
	/**
	 * True for any of three manufacturer strings. runCalibration uses it to let the detection loop
	 * try the second channelFlags entry, and to multiply detectSteps by the length of channelFlags
	 * to match.
	 */
	private static boolean isMotorolaLikeDevice = android.os.Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA")
			|| android.os.Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || android.os.Build.MANUFACTURER.equalsIgnoreCase("ZTE");

	/**
	 * Monitor pairing waitForResponse with notifyResponse; notifyResponse sets responseSignalled
	 * under it, and the waiting loop tests it under it.
	 */
	private static final Object responseLock = new Object();
	protected static final byte[] sequenceBytes = new byte[0xfe];
	/**
	 * Candidate values for legacyTiming in the detection loop. Index 1 (true) is tried only when
	 * isMotorolaLikeDevice holds, and the array length then also multiplies detectSteps.
	 */
	private static final boolean[] channelFlags = { false, true };
	/**
	 * These values are written to variantIndex in the detection loop. 6 and 1 are the only values
	 * getVariantIndex can return, so both per-model variants get probed. The length of 2 is a
	 * factor of detectSteps.
	 */
	private static final int[] frameSizes = { 6, 1 };
	/**
	 * Output candidates for the level search, lowest first; outputLevels[0] equals the 0x10
	 * fallback of getOutputLevel. Three entries times three passes give levelSteps = 9.
	 */
	private static final int[] outputLevels = { 0x10, 0x19, 0x32 };
	/**
	 * Input candidates for the level search. The third pass pairs them by index with outputLevels,
	 * so both arrays must keep the same length. inputLevels[0] equals the 1 that getInputLevel
	 * returns under useDefaultsOnly or alternateLevel.
	 */
	private static final int[] inputLevels = { 1, 0x19, 0x32 };
	/**
	 * Gain candidates tried at each passCount in the gain search; 0 and 1 are also the only values
	 * getGainIndex returns. Two entries times three passes give gainSteps = 6.
	 */
	private static final int[] gainIndices = { 0, 1 };

	protected static final byte[] keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Set at the start of runCalibration and cleared on every exit path of that method, each time
	 * before the listener call that reports the outcome.
	 */
	protected static boolean running = false;

	/**
	 * Receives progress, status, result and error callbacks. runCalibration and restoreSettings
	 * call it without a null check, and restoreSettings and loadDeviceSettings also ask it for the
	 * audio mode before restarting the recorder.
	 */
	protected static CalibrationListener listener;
	/**
	 * Only sendFrameFillCommand is used here; a false return makes waitForResponse fail at once
	 * without blocking.
	 */
	protected static BBDeviceServiceClass_BTv4 service;
	/**
	 * runCalibration calls resetVolumeBoost before the first and after the fourth baseline check,
	 * and clearPending after the second and third.
	 */
	protected static AudioTrackSignalSender audioPlayer;
	/**
	 * Restarted by runRecorderCycle, reset by prepareRecorder, and used for raw captures in the
	 * detection loop. waitForResponse clears its enabled field before each send and reads it after
	 * the wait.
	 */
	protected static AudioRecorder audioRecorder;
	/**
	 * Derived only from legacyTiming and frameSize through the same table in the static block,
	 * updateHeaderMode and loadDeviceSettings. Each path in this class that changes either field
	 * recomputes it.
	 */
	protected static byte headerMode;

	/**
	 * Result of the latest response, written by notifyResponse and returned by waitForResponse. It
	 * is reset to false before each send, so a true left over from an earlier round is not
	 * returned.
	 */
	protected static boolean responseReceived;
	/**
	 * Set by cancelCalibration and cleared at the start of runCalibration. runCalibration tests it
	 * after each blocking step and, when set, restores its entry snapshot and reports INTERRUPTED.
	 */
	protected static boolean interrupted;
	/**
	 * Set after a successful runCalibration or restoreSettings. It decides whether
	 * loadDeviceSettings(false) uses the saved copies and whether runCalibration first resets the
	 * fields to the per-model defaults.
	 */
	protected static boolean hasSavedSettings = false;

	/**
	 * Seeded from isUnsupportedDevice, which returns false, and carried through the snapshot, the
	 * payload and the saved copies like the other settings; the search baseline also sets it
	 * false.
	 */
	protected static boolean strictMode;
	/**
	 * sampleRate through variantIndex form the live settings. The static block seeds them from the
	 * per-model getters, and runCalibration, applySettings, restoreSettings and loadDeviceSettings
	 * overwrite them as a set. From the getters and the search, rate is 3000 or 11025, gain 0 or
	 * 1, variant 1 or 6, and frame 2000, 4000 or 7350.
	 */
	protected static double sampleRate;
	protected static int gainIndex;
	/**
	 * Seeded from getBaseOffset, which returns 0. Unlike the other settings it is not part of the
	 * snapshot, the payload, the saved copies or the default reset in runCalibration.
	 */
	protected static int channelCount;
	/**
	 * Seeded from getInputGainCode (0 to 8). During runCalibration the detection loop and the gain
	 * search step it through 0, 2 and 4, and the value found goes into the payload.
	 */
	protected static int passCount;
	/**
	 * Seeded from isSpecialStereoDevice. The search baseline clears it, and restoreSettings always
	 * sets it false because the payload does not carry it.
	 */
	protected static boolean useAltChannel;
	protected static int outputLevel;
	protected static int inputLevel;
	protected static int frameSize;
	protected static boolean legacyTiming;
	/**
	 * Decoder filter. runCalibration swaps DiffNew2K and DiffNew4K when frameSize moves between
	 * 2000 and 4000, and uses NORMAL for 7350.
	 */
	protected static SwipeDecoder.FilterType encodingMode;
	/**
	 * Seeded from getEncodingFlag (0, 0x20, 0x22 or 0x2e). The isSonyDevice branch of the
	 * detection loop tries 0x22, written there as 34.
	 */
	protected static int encodingFlag;
	protected static int variantIndex;
	/**
	 * The saved fields mirror the live settings after a successful runCalibration or
	 * restoreSettings, and loadDeviceSettings(false) copies them back. Before that they hold Java
	 * defaults (0, false, null), which is why hasSavedSettings gates their use.
	 */
	protected static boolean savedFlag;
	protected static double savedSampleRate;
	protected static int savedGainIndex;
	protected static int savedPassCount;
	protected static boolean savedAltChannel;
	protected static int savedOutputLevel;
	protected static int savedInputLevel;
	protected static int savedFrameSize;
	protected static boolean savedLegacyTiming;
	protected static SwipeDecoder.FilterType savedEncodingMode;
	protected static int savedEncodingFlag;
	protected static int savedVariantIndex;
	/**
	 * Last encrypted result. It is set by a successful runCalibration or restoreSettings, and
	 * emptied by the early-success path of runCalibration and by loadDeviceSettings when it falls
	 * back to defaults.
	 */
	protected static String resultPayload;
	/**
	 * Set by waitForResponse when the recorder was re-enabled during a wait. Only the detection
	 * loop condition reads it, and runCalibration clears it at the start.
	 */
	private static boolean stopRequested;
	/**
	 * One-shot latch for a single wait. waitForResponse clears it before each send and
	 * notifyResponse sets it under responseLock. Because it is cleared before the send, a reply
	 * that lands before wait() is entered is still seen.
	 */
	private static boolean responseSignalled;

	static {
		// Static initializers run in textual order, so the control flags and manufacturer flags
		// above are already set when the getters below read them.
		resultPayload = "";
		stopRequested = false;
		// Fills 1..254 in order; 254 entries because the array length is 0xfe.
		for (int i = 0; i < sequenceBytes.length; i++) {
			sequenceBytes[i] = (byte) (i + 1);
		}
		// Each setting is seeded from this build's model and manufacturer strings. runCalibration
		// and loadDeviceSettings repeat these calls, except the one for channelCount, so a new
		// setting must be added in all three places.
		strictMode = isUnsupportedDevice(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		sampleRate = getSampleRate(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		gainIndex = getGainIndex(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		channelCount = getBaseOffset(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		passCount = getInputGainCode(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		useAltChannel = isSpecialStereoDevice(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		outputLevel = getOutputLevel(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		inputLevel = getInputLevel(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		frameSize = getFrameSize(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		legacyTiming = needsLegacyTiming(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		encodingMode = getEncodingMode(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		encodingFlag = getEncodingFlag(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
		variantIndex = getVariantIndex(android.os.Build.MODEL, android.os.Build.MANUFACTURER);

		// Needs legacyTiming and frameSize from just above. Example: a model in no list with
		// default flags gets frameSize 7350 and legacyTiming false, which gives headerMode 16.
		if (legacyTiming) {
			if (frameSize == 2000) {
				headerMode = (byte) 3;
			} else if (frameSize == 4000) {
				headerMode = (byte) 1;
			} else {
				headerMode = (byte) 17;
			}
		} else if (frameSize == 2000) {
			headerMode = (byte) 2;
		} else if (frameSize == 4000) {
			headerMode = (byte) 0;
		} else {
			headerMode = (byte) 16;
		}
	}

	/**
	 * The manufacturer is compared case-insensitively, but each model code is matched with
	 * case-sensitive contains, so a lower-cased model string does not match. A match gives frame
	 * size 4000 in getFrameSize and variant 1 in getVariantIndex.
	 */
	private static boolean isGalaxyS3Family(String model, String manufacturer) {
		// contains() matches suffixed variants, but the exact names GT-I9308, GT-I9300 and
		// GT-I9300I are excluded.
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9300") || model.contains("GT-I9305")
				|| model.contains("SHV-E210") || model.contains("SGH-T999") || model.contains("SGH-I747") || model.contains("SCH-R530")
				|| model.contains("SCH-I535") || model.contains("SPH-L710") || model.contains("GT-I9308") || model.contains("SCH-I939")
				|| model.contains("SGH-N064") || model.contains("SC-06D") || model.contains("SGH-N035") || model.contains("SC-03E")
				|| model.contains("SCH-J021") || model.contains("SCL21")) && !model.equalsIgnoreCase("GT-I9308")
				&& !model.equalsIgnoreCase("GT-I9300") && !model.equalsIgnoreCase("GT-I9300I");
	}

	/**
	 * Substring match on the model. It is used only by getInputGainCode, where a match yields 1
	 * unless an earlier list already matched.
	 */
	private static boolean isGalaxyS4Family(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-I9500") || model.contains("GT-I9505")
				|| model.contains("GT-I9506") || model.contains("SHV-E300") || model.contains("SHV-E330") || model.contains("SGH-I337")
				|| model.contains("SGH-I537") || model.contains("SGH-M919") || model.contains("SCH-I545") || model.contains("SPH-L720")
				|| model.contains("SCH-R970") || model.contains("GT-I9502") || model.contains("GT-I9508") || model.contains("SCH-I959")
				|| model.contains("SGH-N045") || model.contains("SC-04E"));
	}

	/**
	 * Any model containing the prefix counts. A match gives 0 in getInputGainCode and variant 1 in
	 * getVariantIndex.
	 */
	private static boolean isGalaxyS5Family(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Samsung") && model.contains("SM-G900");
	}

	/**
	 * A match gives gain index 1 in getGainIndex, 1 in getInputGainCode unless an earlier list
	 * matched, and frame size 4000 in getFrameSize.
	 */
	private static boolean isGalaxyTab10Family(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P7500") || model.contains("GT-P7510") || model.contains("SCH-I905"));
	}

	/**
	 * Used only by getFrameSize, where a match yields 4000 if neither frame list matched first.
	 */
	private static boolean isGalaxyTab2SmallFamily(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P3100") || model.contains("GT-P3110")
				|| model.contains("GT-P3113") || model.contains("SCH-I705"));
	}

	/**
	 * A match gives gain index 1 in getGainIndex and variant 1 in getVariantIndex.
	 */
	private static boolean isGalaxyTab2LargeFamily(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-P5100") || model.contains("GT-P5110")
				|| model.contains("GT-P5113") || model.contains("SCH-I915"));
	}

	/**
	 * Used only by getGainIndex, where a match yields gain index 1.
	 */
	private static boolean isGalaxyNote2Family(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Samsung") && (model.contains("GT-N7100") || model.contains("GT-N7102") || model.contains("GT-N7105")
				|| model.contains("GT-N7108") || model.contains("SCH-I605") || model.contains("SCH-R950") || model.contains("SGH-I317")
				|| model.contains("SGH-T889") || model.contains("SPH-L900") || model.contains("SCH-N719") || model.contains("SGH-N025")
				|| model.contains("SC-02E") || model.contains("SHV-E250"));
	}

	/**
	 * Matches any model of that manufacturer containing the short code anywhere, so it is broader
	 * than the other family tests. A match gives rate 3000, pass code 0, frame size 4000 and
	 * variant 1.
	 */
	private static boolean isGalaxyNote3Family(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Samsung") && model.contains("N900");
	}

	/**
	 * A match gives rate 3000, input level 25, frame size 4000 and variant 1. In getInputGainCode
	 * it gives 0, but only after every list has missed.
	 */
	private static boolean isGalaxyNote4Family(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Samsung") && model.contains("SM-N910");
	}

	/**
	 * A match gives rate 3000, pass code 6, output level 50 and frame size 4000. It is not in the
	 * variant-1 list, so getVariantIndex returns 6.
	 */
	private static boolean isGalaxyS6EdgeFamily(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Samsung") && model.contains("SM-G928");
	}

	/**
	 * Substring match on six model codes. A match gives rate 3000, pass code 0, frame size 2000,
	 * flag 0x22 and variant 1.
	 */
	private static boolean isXperiaZ1Family(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Sony") && (model.contains("C6902") || model.contains("L39") || model.contains("C6906")
				|| model.contains("C6903") || model.contains("C6943") || model.contains("SO-01F"));
	}

	/**
	 * A match gives frame size 2000 in getFrameSize and variant 1 in getVariantIndex.
	 */
	private static boolean isXperiaZ2Family(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Sony") && (model.contains("L50T") || model.contains("D6502") || model.contains("D6503")
				|| model.contains("D6543") || model.contains("SO-03F"));
	}

	/**
	 * Unlike the other family tests, it compares whole model names ignoring case. A match gives
	 * pass code 4, frame size 2000, flag 0x22 and variant 1.
	 */
	private static boolean isXperiaZUltraFamily(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("Sony") && (model.equalsIgnoreCase("C6802") || model.equalsIgnoreCase("XL39h")
				|| model.equalsIgnoreCase("C6806") || model.equalsIgnoreCase("C6833") || model.equalsIgnoreCase("C6843"));
	}

	/**
	 * Whole-name comparison ignoring case. A match gives pass code 0, output level 25 and variant
	 * 1.
	 */
	private static boolean isMotoXFamily(String model, String manufacturer) {
		return manufacturer.equalsIgnoreCase("motorola") && (model.equalsIgnoreCase("XT1063") || model.equalsIgnoreCase("XT1064")
				|| model.equalsIgnoreCase("XT1068") || model.equalsIgnoreCase("XT1069"));
	}

	/**
	 * Runs the whole search on the caller's thread and blocks in each live check. Each run ends
	 * with one report: onResult(true, null) when the current settings already pass, INTERRUPTED or
	 * PHONE_NOT_SUPPORTED with the entry settings restored, or onResult(false, payload) with the
	 * tuned settings. Phases run in order: four baseline checks, the filter, variant and timing
	 * detection loop, a three-pass level search, a gain search at 11025 and a frame-size upgrade.
	 * Each phase keeps what the earlier phases found.
	 */
	protected static void runCalibration() {
		// half is ceil(5/2) = 3, the number of passes the probing loops make while passCount steps
		// 0, 2, 4 below 5.
		int half = (int) Math.ceil(5.0 / 2.0);
		// One tick follows each of the four baseline checks, so the baseline adds four steps.
		int baseSteps = 4;
		// detectSteps must equal the progress ticks the detection loop can emit. Example for a
		// device that is neither Sony nor Motorola-like: detect 3*2 = 6, level 3*3 = 9, gain 3*2 =
		// 6, so total 4+6+9+6+2 = 27.
		int detectSteps = half * frameSizes.length;
		int levelSteps = outputLevels.length * 3;

		// A Sony device gets three extra decoder ticks per capture, hence the *4. A Motorola-like
		// device also tries the second channel flag, hence the *2. Both together give 3*2*4*2 =
		// 48.
		if (isSonyDevice && isMotorolaLikeDevice) {
			detectSteps = half * frameSizes.length * 4 * channelFlags.length;
		} else if (isSonyDevice) {
			detectSteps = half * frameSizes.length * 4;
		} else if (isMotorolaLikeDevice) {
			detectSteps = half * frameSizes.length * channelFlags.length;
		}

		// Three passes times two gain indices gives 6. finalSteps covers the single tick after the
		// 4000 test and the closing jump to the total.
		int gainSteps = half * gainIndices.length;
		int finalSteps = 2;
		// Examples: with only isSonyDevice true, 4 + 24 + 9 + 6 + 2 = 45; with only
		// isMotorolaLikeDevice true, 4 + 12 + 9 + 6 + 2 = 33.
		int totalSteps = baseSteps + detectSteps + levelSteps + gainSteps + finalSteps;
		int progress = 0;

		// The first report is 0 percent. Each later report is 100 * progress / totalSteps; after
		// the four baseline ticks of a 27-step run that is 4 / 27, about 14.8 percent.
		listener.onProgress(100.0 * progress / totalSteps);

		// interrupted is cleared here, so a cancelCalibration made before this call has no effect
		// on this run.
		interrupted = false;
		running = true;
		stopRequested = false;

		// This snapshot is what every interrupted or failed exit writes back through
		// applySettings. Take it before anything below changes the fields.
		boolean restoreFlag = strictMode;
		double restoreRate = sampleRate;
		int restoreGain = gainIndex;
		int restorePass = passCount;
		boolean restoreAlt = useAltChannel;
		int restoreOutput = outputLevel;
		int restoreInput = inputLevel;
		int restoreFrame = frameSize;
		boolean restoreLegacy = legacyTiming;
		SwipeDecoder.FilterType restoreEncoding = encodingMode;
		int restoreFlag2 = encodingFlag;
		int restoreVariant = variantIndex;

		// After an earlier calibration the fields hold tuned values. Probing then starts again
		// from the per-model defaults.
		if (hasSavedSettings) {
			strictMode = isUnsupportedDevice(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			sampleRate = getSampleRate(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			gainIndex = getGainIndex(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			passCount = getInputGainCode(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			useAltChannel = isSpecialStereoDevice(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			outputLevel = getOutputLevel(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			inputLevel = getInputLevel(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			frameSize = getFrameSize(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			legacyTiming = needsLegacyTiming(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			encodingMode = getEncodingMode(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			encodingFlag = getEncodingFlag(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			variantIndex = getVariantIndex(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			// updateHeaderMode and the recorder restart follow the field writes, so the first
			// baseline check already runs with the per-model defaults.
			updateHeaderMode();
			prepareRecorder();
			runRecorderCycle();
		}

		// Every exit on interruption restores the snapshot and reports INTERRUPTED instead of a
		// result. Keep this pattern at each wait point.
		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		// Four baseline checks with the unchanged settings follow, each a full five-response
		// round. Only the progress ticks and the player calls between them differ.
		audioPlayer.resetVolumeBoost();

		// Five confirmed responses with the current settings end calibration early. The result
		// payload is then empty and null is reported.
		if (waitForResponses()) {
			running = false;
			resultPayload = "";
			// This early success reports true with a null payload, and leaves hasSavedSettings and
			// the saved copies as they were.
			listener.onResult(true, (String) null);
			return;
		}

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		// Reached only when the check failed without an interrupt, that is, a response was false
		// or the send failed.
		progress += 1;
		listener.onProgress(100.0 * progress / totalSteps);
		audioPlayer.clearPending();

		if (waitForResponses()) {
			running = false;
			resultPayload = "";
			listener.onResult(true, (String) null);
			return;
		}

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		progress += 1;
		listener.onProgress(100.0 * progress / totalSteps);

		if (waitForResponses()) {
			running = false;
			resultPayload = "";
			listener.onResult(true, (String) null);
			return;
		}

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		progress += 1;
		listener.onProgress(100.0 * progress / totalSteps);
		audioPlayer.clearPending();

		if (waitForResponses()) {
			running = false;
			resultPayload = "";
			listener.onResult(true, (String) null);
			return;
		}

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		audioPlayer.resetVolumeBoost();
		progress += 1;
		listener.onProgress(100.0 * progress / totalSteps);

		// Fixed baseline that the search loops below vary one field at a time.
		strictMode = false;
		sampleRate = 3000.0;
		gainIndex = 0;
		passCount = 0;
		useAltChannel = false;
		outputLevel = 50;
		inputLevel = 50;
		frameSize = 2000;
		legacyTiming = false;
		encodingMode = SwipeDecoder.FilterType.NORMAL;
		encodingFlag = 0;
		variantIndex = 1;

		// applySettings also recomputes headerMode and restarts the recorder, so the baseline is
		// live before the first capture. passCount 0 here is the first pass value of the loop
		// below.
		applySettings(strictMode, sampleRate, gainIndex, passCount, useAltChannel, outputLevel, inputLevel, frameSize, legacyTiming,
				encodingMode, encodingFlag, variantIndex);

		// Shared by all search phases below; the level phase and the gain phase each reset it
		// before their loops.
		boolean responseFound = false;
		// stopRequested is checked only here, so a stop set during a wait takes effect after the
		// current pass. Passes use passCount 0, 2 and 4.
		outer: while (passCount < 5 && !stopRequested) {
			for (int ci = 0; ci < channelFlags.length; ci++) {
				// The second channel flag (legacy timing on) is tried only on Motorola-like
				// devices.
				if (ci != 1 || isMotorolaLikeDevice) {
					// legacyTiming takes channelFlags[ci]; headerMode depends on it, so it is
					// recomputed at once.
					legacyTiming = channelFlags[ci];
					updateHeaderMode();

					for (int fi = 0; fi < frameSizes.length; fi++) {
						// variantIndex tries 6 and then 1, and runRecorderCycle restarts the
						// recorder so the capture uses it.
						variantIndex = frameSizes[fi];
						runRecorderCycle();

						if (interrupted) {
							running = false;
							applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput,
									restoreFrame, restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
							listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
							return;
						}

						// Each capture is first tried with the plain NORMAL filter and flag 0.
						encodingMode = SwipeDecoder.FilterType.NORMAL;
						encodingFlag = 0;
						// prepareRecorder resets the decoder and pauses 200 ms before
						// startCapture, so the captured samples begin with a reset decoder.
						prepareRecorder();
						audioRecorder.startCapture();

						// The live check runs while the recorder captures. On success the capture
						// is stopped and its samples dropped, and the current legacyTiming,
						// variantIndex, NORMAL and flag 0 are kept.
						if (waitForResponses()) {
							responseFound = true;
							audioRecorder.stopCapture();
							break outer;
						}

						// On failure the samples recorded during the failed check are kept for the
						// offline decodes below.
						short[] capturedSamples = audioRecorder.stopCapture();
						progress += 1;
						listener.onProgress(100.0 * progress / totalSteps);

						// On Sony devices the same captured samples are decoded offline three more
						// ways. A mode is kept only if its frames check out and five live
						// responses then follow.
						if (isSonyDevice) {
							// First candidate: NORMAL with flag 0x22, built with the current
							// frameSize, which is still the 2000 baseline in this phase.
							SwipeDecoder decoder = new SwipeDecoder(SwipeDecoder.StopMode.SILENCE, frameSize, 44100,
									SwipeDecoder.FilterType.NORMAL, null, 0x22);

							// A verified decode only proposes the mode; the five live responses
							// after prepareRecorder must still pass before it is kept. The capture
							// was already stopped above, so these breaks do not stop it again.
							// After a failed live check, encodingMode and encodingFlag stay on the
							// candidate until a later candidate or the reset at the top of the
							// frame loop overwrites them.
							if (verifyEncodedFrames(decoder, capturedSamples)) {
								encodingMode = SwipeDecoder.FilterType.NORMAL;
								encodingFlag = 34;
								prepareRecorder();

								if (waitForResponses()) {
									responseFound = true;
									break outer;
								}
							}

							// This tick comes whether or not the candidate verified, so the
							// isSonyDevice branch always adds three ticks per capture, as the
							// factor of 4 in detectSteps expects.
							progress += 1;
							listener.onProgress(100.0 * progress / totalSteps);
							// Second candidate: DiffNew2K with flag 0, decoded from the same
							// samples.
							decoder = new SwipeDecoder(SwipeDecoder.StopMode.SILENCE, frameSize, 44100,
									SwipeDecoder.FilterType.DiffNew2K, null, 0);

							if (verifyEncodedFrames(decoder, capturedSamples)) {
								encodingMode = SwipeDecoder.FilterType.DiffNew2K;
								encodingFlag = 0;
								prepareRecorder();

								if (waitForResponses()) {
									responseFound = true;
									break outer;
								}
							}

							progress += 1;
							listener.onProgress(100.0 * progress / totalSteps);
							// Third candidate: DiffNew2K with flag 0x22.
							decoder = new SwipeDecoder(SwipeDecoder.StopMode.SILENCE, frameSize, 44100,
									SwipeDecoder.FilterType.DiffNew2K, null, 0x22);

							if (verifyEncodedFrames(decoder, capturedSamples)) {
								encodingMode = SwipeDecoder.FilterType.DiffNew2K;
								encodingFlag = 34;
								prepareRecorder();

								if (waitForResponses()) {
									responseFound = true;
									break outer;
								}
							}

							progress += 1;
							listener.onProgress(100.0 * progress / totalSteps);

							// In this branch the interrupt flag is tested once, after all three
							// candidates.
							if (interrupted) {
								running = false;
								applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput,
										restoreFrame, restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
								listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
								return;
							}
						}
					}
				}
			}

			// passCount is the value carried into the result when a response is found inside the
			// loop.
			passCount += 2;
		}

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		// Pause between phases; an interrupt of the sleep is logged and ignored.
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Reached when all three passes found nothing, or when stopRequested ended the loop early
		// without a response.
		if (!responseFound) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.PHONE_NOT_SUPPORTED);
			return;
		}

		// Progress jumps to fixed offsets so skipped iterations still leave the bar at the right
		// phase boundary.
		progress = baseSteps + detectSteps;
		listener.onProgress(100.0 * progress / totalSteps);
		responseFound = false;
		// The output starts at the lowest level 0x10. The filter, flag, timing, variant and
		// passCount found by detection stay in place for every level check.
		outputLevel = outputLevels[0];

		// Level search, first pass: output fixed at the lowest level while each input level is
		// tried.
		outer2: for (int i = 0; i < inputLevels.length; i++) {
			// Each input level takes effect at the next waitForResponses; no recorder restart or
			// prepareRecorder call happens between levels.
			inputLevel = inputLevels[i];

			// The interrupt test also comes before the wait, so a cancel between iterations is
			// caught without sending.
			if (interrupted) {
				running = false;
				applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
						restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
				listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
				return;
			}

			if (waitForResponses()) {
				responseFound = true;
				break outer2;
			}

			if (interrupted) {
				running = false;
				applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
						restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
				listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
				return;
			}

			progress += 1;
			listener.onProgress(100.0 * progress / totalSteps);
		}

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		if (!responseFound) {
			// Second pass: input fixed at its first level while each output level is tried.
			progress = baseSteps + detectSteps + inputLevels.length;
			listener.onProgress(100.0 * progress / totalSteps);
			// Input goes back to its first level 1 while the output steps through 0x10, 0x19 and
			// 0x32.
			inputLevel = inputLevels[0];

			outer3: for (int i = 0; i < outputLevels.length; i++) {
				outputLevel = outputLevels[i];

				if (interrupted) {
					running = false;
					applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
							restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
					listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
					return;
				}

				if (waitForResponses()) {
					responseFound = true;
					break outer3;
				}

				progress += 1;
				listener.onProgress(100.0 * progress / totalSteps);

				if (interrupted) {
					running = false;
					applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
							restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
					listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
					return;
				}
			}
		}

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		if (!responseFound) {
			// Offset after two sweeps of three levels: base + detect + 6.
			progress = baseSteps + detectSteps + outputLevels.length * 2;
			listener.onProgress(100.0 * progress / totalSteps);

			// Third pass pairs output and input by the same index. This relies on outputLevels and
			// inputLevels having the same length (both 3).
			for (int i = 0; i < inputLevels.length; i++) {
				// Pairs tried are (0x10, 1), (0x19, 0x19) and (0x32, 0x32); the first is the same
				// pair both earlier passes started with.
				outputLevel = outputLevels[i];
				inputLevel = inputLevels[i];

				if (interrupted) {
					running = false;
					applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
							restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
					listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
					return;
				}

				if (waitForResponses()) {
					responseFound = true;
					break;
				}

				progress += 1;
				listener.onProgress(100.0 * progress / totalSteps);

				if (interrupted) {
					running = false;
					applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
							restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
					listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
					return;
				}
			}
		}

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		// No level combination answered, so the phone is reported unsupported and the snapshot
		// restored.
		if (!responseFound) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.PHONE_NOT_SUPPORTED);
			return;
		}

		// Reached with the level pair that answered. On a 27-step run the jump lands at 4 + 6 + 9
		// = 19.
		progress = baseSteps + detectSteps + levelSteps;
		listener.onProgress(100.0 * progress / totalSteps);

		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		responseFound = false;
		// Gain search at 11025; it uses passCount 0, 2, 4 with both gain indices, giving 6 ticks =
		// gainSteps. If nothing answers, the rate, gain and pass found earlier are put back.
		sampleRate = 11025.0;
		// Keeps the pass value from detection so it can be put back if no gain setting answers at
		// 11025.
		int savedPass = passCount;
		passCount = 0;

		// Order tried: (pass 0, gain 0), (0, 1), (2, 0), (2, 1), (4, 0), (4, 1). The first pair
		// with five responses is kept together with rate 11025. In this loop the interrupt flag is
		// tested only after each wait.
		outer4: while (passCount < 5) {
			for (int i = 0; i < gainIndices.length; i++) {
				gainIndex = gainIndices[i];

				if (waitForResponses()) {
					responseFound = true;
					break outer4;
				}

				if (interrupted) {
					running = false;
					applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
							restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
					listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
					return;
				}

				progress += 1;
				listener.onProgress(100.0 * progress / totalSteps);
			}

			passCount += 2;
		}

		// The fallback puts back rate 3000, gain 0 and the detection passCount, the same values
		// the level search ran with.
		if (!responseFound) {
			gainIndex = 0;
			sampleRate = 3000.0;
			passCount = savedPass;
		}

		// Try the 4000 frame size. DiffNew2K becomes DiffNew4K so the filter matches the frame
		// size; the else branch maps it back when falling to 2000.
		frameSize = 4000;

		if (encodingMode == SwipeDecoder.FilterType.DiffNew2K) {
			encodingMode = SwipeDecoder.FilterType.DiffNew4K;
		}

		// headerMode and the decoder reset follow the frame-size change, so the next check runs
		// with the headerMode for 4000.
		updateHeaderMode();
		prepareRecorder();

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		// On a 27-step run this offset is 4 + 6 + 9 + 6 = 25.
		progress = baseSteps + detectSteps + levelSteps + gainSteps;
		listener.onProgress(100.0 * progress / totalSteps);

		// A single five-response round decides between 4000 and 2000.
		if (waitForResponses()) {
			progress += 1;
			listener.onProgress(100.0 * progress / totalSteps);
			// tempEncoding keeps the filter that worked at 4000, DiffNew4K or NORMAL, so the
			// fallback from 7350 can put it back.
			SwipeDecoder.FilterType tempEncoding = encodingMode;
			encodingMode = SwipeDecoder.FilterType.NORMAL;
			// If 4000 works, 7350 with NORMAL is tried next. A failure there restores the 4000
			// setting and its filter.
			frameSize = 7350;
			prepareRecorder();
			updateHeaderMode();

			if (interrupted) {
				running = false;
				applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
						restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
				listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
				return;
			}

			// On success 7350 with NORMAL is kept. Neither outcome adds a tick here, since the
			// final jump follows.
			if (!waitForResponses()) {
				encodingMode = tempEncoding;
				frameSize = 4000;
				updateHeaderMode();
				prepareRecorder();
			}
		} else {
			// Going back to 2000 needs no live check, because the level and gain searches already
			// passed at 2000.
			if (encodingMode == SwipeDecoder.FilterType.DiffNew4K) {
				encodingMode = SwipeDecoder.FilterType.DiffNew2K;
			}

			frameSize = 2000;
			updateHeaderMode();
			prepareRecorder();

			if (interrupted) {
				running = false;
				applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
						restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
				listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
				return;
			}

			progress += 1;
			listener.onProgress(100.0 * progress / totalSteps);
		}

		if (interrupted) {
			running = false;
			applySettings(restoreFlag, restoreRate, restoreGain, restorePass, restoreAlt, restoreOutput, restoreInput, restoreFrame,
					restoreLegacy, restoreEncoding, restoreFlag2, restoreVariant);
			listener.onConfigStatus(CalibrationListener.ConfigStatus.INTERRUPTED);
			return;
		}

		// This jump always lands on 100 percent before the payload is built.
		progress = baseSteps + detectSteps + levelSteps + gainSteps + finalSteps;
		listener.onProgress(100.0 * progress / totalSteps);

		// Random prefix followed by the comma-separated calibration result
		byte[] nonce = new byte[8];
		(new Random()).nextBytes(nonce);
		String payload = "";
		// Field order here is the order restoreSettings parses: strict, pass, legacy, variant,
		// output, input, rate, gain, frame, filter, flag. The trailing manufacturer, model,
		// release and library fields are ignored on restore.
		payload = payload + (strictMode ? "1," : "0,");
		payload = payload + passCount + ",";
		payload = payload + (legacyTiming ? "1," : "0,");
		payload = payload + variantIndex + ",";
		payload = payload + outputLevel + ",";
		payload = payload + inputLevel + ",";
		payload = payload + sampleRate + ",";
		payload = payload + gainIndex + ",";
		payload = payload + frameSize + ",";
		payload = payload + encodingMode + ",";
		payload = payload + encodingFlag + ",";
		payload = payload + android.os.Build.MANUFACTURER + ",";
		payload = payload + android.os.Build.MODEL + ",";
		payload = payload + android.os.Build.VERSION.RELEASE + ",";
		payload = payload + "bbdeviceapi-android-" + CalibrationListener.getVersion() + ",";
		// The eight random bytes come first. Decryption recovers the plaintext, so different
		// prefixes give different encrypted strings for the same settings.
		byte[] payloadBytes = new byte[nonce.length + payload.length()];
		System.arraycopy(nonce, 0, payloadBytes, 0, nonce.length);
		System.arraycopy(payload.getBytes(), 0, payloadBytes, nonce.length, payload.length());
		// restoreSettings reads this text back with BytesToText.fromHex after dropping 16
		// characters for the 8 prefix bytes.
		String hexPayload = BytesToText.toText(payloadBytes);
		// Pad to a whole block; each pad byte holds the pad count
		int padLen = 8 - hexPayload.length() % 16 / 2;
		// Example: 100 characters give 100 % 16 = 4, 4 / 2 = 2 and padLen 6, so six "06" pairs
		// bring the text to 112 characters. A length that is already a multiple of 16 gets eight
		// "08" pairs. padLen is therefore 1 to 8, a single digit, and each "0" + padLen is exactly
		// two characters.
		for (int i = 0; i < padLen; i++) {
			hexPayload += "0" + padLen;
		}

		// restoreSettings decrypts with decryptHex and the same key string, so the two calls must
		// change together.
		String encrypted = StringCipher.encryptHex(hexPayload, "CALIBRATION_KEY_PLACEHOLDER");
		// The saved copies are what loadDeviceSettings(false) brings back later.
		savedFlag = strictMode;
		savedSampleRate = sampleRate;
		savedGainIndex = gainIndex;
		savedPassCount = passCount;
		savedAltChannel = useAltChannel;
		savedOutputLevel = outputLevel;
		savedInputLevel = inputLevel;
		savedFrameSize = frameSize;
		savedLegacyTiming = legacyTiming;
		savedEncodingMode = encodingMode;
		savedEncodingFlag = encodingFlag;
		savedVariantIndex = variantIndex;
		// running is cleared and the saved state recorded before onResult, so a listener that
		// calls loadDeviceSettings(false) from the callback gets these values.
		running = false;
		hasSavedSettings = true;
		resultPayload = encrypted;
		listener.onResult(false, encrypted);
	}

	/**
	 * Returns true only if at least one frame decodes and every kept frame ends in a checksum byte
	 * matching Checksum.compute over the bytes before it. A single mismatch rejects the whole
	 * capture.
	 */
	protected static boolean verifyEncodedFrames(SwipeDecoder decoder, short[] samples) {
		// processSample returns true when a frame completes, and getBytes then yields that frame.
		// Samples are fed one at a time in capture order.
		List<byte[]> validFrames = new ArrayList<byte[]>();
		for (int i = 0; i < samples.length; i++) {
			if (decoder.processSample(samples[i])) {
				byte[] frame = decoder.getBytes();
				// Empty frames and frames whose first byte is 0x4e are skipped and not counted.
				if (frame.length != 0 && frame[0] != 0x4e) {
					validFrames.add(frame);
				}
			}
		}

		// A capture that yields no frames, or only skipped ones, counts as failure.
		if (validFrames.size() == 0) {
			return false;
		}

		// The checksum byte is the last byte, and payload is every byte before it. A one-byte
		// frame is checked against Checksum.compute of an empty array.
		for (int i = 0; i < validFrames.size(); i++) {
			byte[] frame = validFrames.get(i);
			byte[] payload = new byte[frame.length - 1];
			System.arraycopy(frame, 0, payload, 0, payload.length);
			int expected = Checksum.compute(payload);
			if (expected != frame[payload.length]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sets the flag before waking the waiter, so the woken caller sees interrupted and exits with
	 * a restore.
	 */
	protected static void cancelCalibration() {
		interrupted = true;
		// notifyResponse(false) makes the pending wait return false, so the current
		// waitForResponses round stops at that response.
		notifyResponse(false);
	}

	/**
	 * Accepts a string produced by runCalibration. Any decrypt, parse or range failure reports
	 * INPUT_INVALID and leaves every field unchanged.
	 */
	protected static void restoreSettings(String payload) {
		String decoded = "";
		try {
			// Any exception in this block is caught below and reported as INPUT_INVALID. That
			// covers a string too short for substring and a pad count that parseInt rejects.
			String decrypted = StringCipher.decryptHex(payload, "CALIBRATION_KEY_PLACEHOLDER");
			// Drops the 16 leading characters that carry the random prefix added at encryption.
			decrypted = decrypted.substring(16);
			// The last two characters hold the pad count written by runCalibration. A count above
			// 8 cannot come from that padding and is rejected.
			int padLen = Integer.parseInt(decrypted.substring(decrypted.length() - 2, decrypted.length()));
			if (padLen > 8) {
				listener.onError(CalibrationListener.Error.INPUT_INVALID, "");
				return;
			}
			// Example: a pad count of 6 removes the last 12 characters, the six "06" pairs
			// appended by runCalibration.
			decrypted = decrypted.substring(0, decrypted.length() - padLen * 2);
			// After the prefix and padding are removed, the remaining text decodes to the
			// comma-separated payload written by runCalibration.
			decoded = new String(BytesToText.fromHex(decrypted));
		} catch (Exception e) {
			listener.onError(CalibrationListener.Error.INPUT_INVALID, "");
			return;
		}

		// split drops trailing empty strings, so the payload's closing comma adds no field. A
		// payload from runCalibration splits into 15 parts when no build string contains a comma.
		String[] parts = decoded.split(",");
		// Fewer than 11 fields cannot fill every setting; extra fields are ignored.
		if (parts.length < 11) {
			listener.onError(CalibrationListener.Error.INPUT_INVALID, "");
			return;
		}

		// The alternate channel is not part of the payload, so a restore always clears it.
		boolean localAlt = false;
		// Every local below starts from the live value, but each one is overwritten by a parsed
		// field before being committed.
		boolean localStrict = strictMode;
		int localPass = passCount;
		boolean localLegacy = legacyTiming;
		int localVariant = variantIndex;
		int localOutput = outputLevel;
		int localInput = inputLevel;
		double localRate = sampleRate;
		int localGain = gainIndex;
		int localFrame = frameSize;
		SwipeDecoder.FilterType localEncoding = encodingMode;
		int localFlag = encodingFlag;

		try {
			// Only the two boolean fields are range-checked. The other numeric fields accept any
			// integer, and the rate accepts any double.
			int val = Integer.parseInt(parts[0]);
			if (val == 0) {
				localStrict = false;
			} else {
				// Boolean fields accept only 0 or 1; anything else is invalid input.
				if (val != 1) {
					listener.onError(CalibrationListener.Error.INPUT_INVALID, "");
					return;
				}
				localStrict = true;
			}

			localPass = Integer.parseInt(parts[1]);
			val = Integer.parseInt(parts[2]);
			if (val == 0) {
				localLegacy = false;
			} else {
				if (val != 1) {
					listener.onError(CalibrationListener.Error.INPUT_INVALID, "");
					return;
				}
				localLegacy = true;
			}

			localVariant = Integer.parseInt(parts[3]);
			localOutput = Integer.parseInt(parts[4]);
			localInput = Integer.parseInt(parts[5]);
			// Double.parseDouble accepts the "11025.0" form that string concatenation of a double
			// produces in runCalibration.
			localRate = Double.parseDouble(parts[6]);
			localGain = Integer.parseInt(parts[7]);
			localFrame = Integer.parseInt(parts[8]);

			if (parts[9].equals("NORMAL")) {
				localEncoding = SwipeDecoder.FilterType.NORMAL;
			} else if (parts[9].equals("DiffNew2K")) {
				localEncoding = SwipeDecoder.FilterType.DiffNew2K;
			} else if (parts[9].equals("DiffNew4K")) {
				localEncoding = SwipeDecoder.FilterType.DiffNew4K;
			} else {
				// An unknown filter name falls back to NORMAL instead of failing.
				localEncoding = SwipeDecoder.FilterType.NORMAL;
			}

			localFlag = Integer.parseInt(parts[10]);
		} catch (Exception e) {
			listener.onError(CalibrationListener.Error.INPUT_INVALID, "");
			return;
		}

		// Fields are committed only after every field has parsed, so a bad payload changes
		// nothing.
		savedFlag = localStrict;
		strictMode = localStrict;
		savedSampleRate = localRate;
		sampleRate = localRate;
		savedGainIndex = localGain;
		gainIndex = localGain;
		savedPassCount = localPass;
		passCount = localPass;
		savedAltChannel = localAlt;
		useAltChannel = localAlt;
		savedOutputLevel = localOutput;
		outputLevel = localOutput;
		savedInputLevel = localInput;
		inputLevel = localInput;
		savedFrameSize = localFrame;
		frameSize = localFrame;
		savedLegacyTiming = localLegacy;
		legacyTiming = localLegacy;
		savedEncodingMode = localEncoding;
		encodingMode = localEncoding;
		savedEncodingFlag = localFlag;
		encodingFlag = localFlag;
		savedVariantIndex = localVariant;
		variantIndex = localVariant;

		// headerMode is recomputed from the restored legacyTiming and frameSize before any
		// recorder restart.
		updateHeaderMode();

		// The recorder is restarted only when no connection is active and the listener is in AUDIO
		// mode.
		if (CalibrationListener.delegate == null && listener.getAudioMode() == CalibrationListener.AudioMode.AUDIO) {
			prepareRecorder();
			runRecorderCycle();
		}

		// The encrypted string passed in is stored as given, so resultPayload matches the caller's
		// input.
		resultPayload = payload;
		hasSavedSettings = true;
	}

	/**
	 * Writes all settings, then derives headerMode and restarts the recorder so they take effect
	 * together.
	 */
	private static void applySettings(boolean flag, double rate, int gain, int pass, boolean alt, int output, int input,
			int frame, boolean legacy, SwipeDecoder.FilterType encoding, int encodingFlag, int variant) {
		// Used to apply the search baseline and to roll back to the entry snapshot on every failed
		// or interrupted exit of runCalibration.
		strictMode = flag;
		sampleRate = rate;
		gainIndex = gain;
		passCount = pass;
		useAltChannel = alt;
		outputLevel = output;
		inputLevel = input;
		frameSize = frame;
		legacyTiming = legacy;
		encodingMode = encoding;
		// The parameter named encodingFlag hides the field, so the write must name the class.
		AudioCalibrator.encodingFlag = encodingFlag;
		variantIndex = variant;
		updateHeaderMode();
		// The decoder reset, then stop, start and their pauses add up to at least 600 ms of sleeps
		// per call.
		prepareRecorder();
		runRecorderCycle();
	}

	/**
	 * Sends the loopback frame and returns false at once, without blocking, when it cannot be sent.
	 * Otherwise it blocks until notifyResponse or cancelCalibration wakes it.
	 */
	protected static boolean waitForResponse() {
		// All three resets come before the send, so none of them can wipe out a reply to this
		// send.
		responseReceived = false;
		responseSignalled = false;
		// With enabled cleared here, the check after the wait can tell whether something turned
		// the recorder on while this thread blocked.
		audioRecorder.enabled = false;

		if (!service.sendFrameFillCommand()) {
			return false;
		}

		synchronized (responseLock) {
			try {
				// The loop guards against spurious wakeups; only responseSignalled, set by
				// notifyResponse, ends it.
				while (!responseSignalled) {
					responseLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A recorder re-enabled during the wait asks the detection loop to stop after its current
		// pass.
		if (audioRecorder.enabled) {
			stopRequested = true;
		}
		return responseReceived;
	}

	/**
	 * Succeeds only after five responses in a row; the first failure returns false.
	 */
	protected static boolean waitForResponses() {
		// Example: responses true, true, false stop after three sends and return false, while five
		// trues return true. Each round therefore sends between one and five frames.
		int i = 0;
		while (i < 5) {
			if (!waitForResponse()) {
				return false;
			}
			i++;
		}
		return true;
	}

	/**
	 * responseReceived is set before notify so the woken waiter reads the new value. The signal
	 * is kept, so a waiter that arrives later still returns.
	 */
	protected static void notifyResponse(boolean result) {
		responseReceived = result;
		synchronized (responseLock) {
			responseSignalled = true;
			responseLock.notify();
		}
	}

	/**
	 * Mapping: legacy 2000→3, 4000→1, other→17; otherwise 2000→2, 4000→0, other→16. 7350 falls
	 * under "other". The static initializer and loadDeviceSettings repeat this table, so change
	 * all three together.
	 */
	private static void updateHeaderMode() {
		if (legacyTiming) {
			if (frameSize == 2000) {
				headerMode = (byte) 3;
			} else if (frameSize == 4000) {
				headerMode = (byte) 1;
			} else {
				headerMode = (byte) 17;
			}
		} else if (frameSize == 2000) {
			headerMode = (byte) 2;
		} else if (frameSize == 4000) {
			headerMode = (byte) 0;
		} else {
			headerMode = (byte) 16;
		}
	}

	/**
	 * The 200 ms pause gives the decoder reset time to settle before the next send or wait.
	 */
	private static void prepareRecorder() {
		audioRecorder.resetDecoder();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop, pause, start, pause. Any failure of start is swallowed, so the cycle never throws.
	 */
	private static void runRecorderCycle() {
		// Stop, pause, start, pause: the leading 200 ms lets the stop settle before start.
		audioRecorder.stop();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			audioRecorder.start();
		} catch (Exception e) {
		}

		// The trailing 200 ms gives the restarted recorder time before the caller's next send.
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the per-model defaults when nothing was saved or overridePrevious is true, and clears
	 * the payload in that case. Otherwise it brings back the last saved calibration.
	 */
	protected static void loadDeviceSettings(boolean overridePrevious) {
		// resultPayload is cleared only on the defaults branch; the saved branch leaves the last
		// payload in place.
		if (!hasSavedSettings || overridePrevious) {
			strictMode = isUnsupportedDevice(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			sampleRate = getSampleRate(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			gainIndex = getGainIndex(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			passCount = getInputGainCode(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			useAltChannel = isSpecialStereoDevice(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			outputLevel = getOutputLevel(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			inputLevel = getInputLevel(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			frameSize = getFrameSize(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			legacyTiming = needsLegacyTiming(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			encodingMode = getEncodingMode(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			encodingFlag = getEncodingFlag(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			variantIndex = getVariantIndex(android.os.Build.MODEL, android.os.Build.MANUFACTURER);
			resultPayload = "";
		} else {
			// Copies back all twelve saved settings; channelCount is not among them.
			strictMode = savedFlag;
			sampleRate = savedSampleRate;
			gainIndex = savedGainIndex;
			passCount = savedPassCount;
			useAltChannel = savedAltChannel;
			outputLevel = savedOutputLevel;
			inputLevel = savedInputLevel;
			frameSize = savedFrameSize;
			legacyTiming = savedLegacyTiming;
			encodingMode = savedEncodingMode;
			encodingFlag = savedEncodingFlag;
			variantIndex = savedVariantIndex;
		}

		if (CalibrationListener.delegate == null && listener.getAudioMode() == CalibrationListener.AudioMode.AUDIO) {
			prepareRecorder();
			runRecorderCycle();
		}

		// Same mapping as updateHeaderMode, done inline. It runs after the optional recorder
		// restart above.
		if (legacyTiming) {
			if (frameSize == 2000) {
				headerMode = (byte) 3;
			} else if (frameSize == 4000) {
				headerMode = (byte) 1;
			} else {
				headerMode = (byte) 17;
			}
		} else if (frameSize == 2000) {
			headerMode = (byte) 2;
		} else if (frameSize == 4000) {
			headerMode = (byte) 0;
		} else {
			headerMode = (byte) 16;
		}
	}

	/**
	 * Ignores both arguments and returns false for every device, so strictMode starts false
	 * everywhere.
	 */
	private static boolean isUnsupportedDevice(String model, String manufacturer) {
		return false;
	}

	/**
	 * Returns 11025 or 3000. The long test below is a chain of negated matches, so a model that
	 * matches any single entry or family test gets 3000.
	 */
	private static double getSampleRate(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return 11025.0;
		}

		// flag is true when the model is not in any listed exception; those devices get 11025
		// unless alternateRate is set.
		boolean flag = (!model.equalsIgnoreCase("5860E") && !model.equalsIgnoreCase("7260A")
				&& !model.equalsIgnoreCase("along82_tb_jb5") && !model.equalsIgnoreCase("C6603")
				&& !model.equalsIgnoreCase("C771") && !model.equalsIgnoreCase("Che1-CL10")
				&& !model.equalsIgnoreCase("Che1-CL20") && !model.equalsIgnoreCase("Coolpad 7290")
				&& !model.equalsIgnoreCase("Coolpad 8017") && !model.equalsIgnoreCase("Coolpad 8970L")
				&& !model.equalsIgnoreCase("DROID X2") && !model.equalsIgnoreCase("E5670")
				&& !model.equalsIgnoreCase("F-05E") && !model.equalsIgnoreCase("GN151")
				&& !model.equalsIgnoreCase("GN800") && !model.equalsIgnoreCase("GT-I8250")
				&& !model.equalsIgnoreCase("GT-I9208") && !model.equalsIgnoreCase("GT-S6102")
				&& !model.equalsIgnoreCase("HTC6435LVW") && !model.equalsIgnoreCase("HTC 5088")
				&& !model.equalsIgnoreCase("HTC 603e") && !model.equalsIgnoreCase("HTC 7088")
				&& !model.equalsIgnoreCase("HTC M8St") && !model.equalsIgnoreCase("HTC One S")
				&& !model.equalsIgnoreCase("HTC One X") && !model.equalsIgnoreCase("HTC Z560e")
				&& !model.equalsIgnoreCase("HUAWEI G6-C00") && !model.equalsIgnoreCase("HUAWEI G630-T00")
				&& !model.equalsIgnoreCase("HUAWEI MT1-U06") && !model.equalsIgnoreCase("HUAWEI T8300")
				&& !model.equalsIgnoreCase("HUAWEI U8815") && !model.equalsIgnoreCase("HUAWEI U8825D")
				&& !model.equalsIgnoreCase("HUAWEI Y320-U151") && !model.equalsIgnoreCase("HUAWEI-M835")
				&& !model.equalsIgnoreCase("Huawei-U8665") && !model.equalsIgnoreCase("K-Touch Tou ch3")
				&& !model.equalsIgnoreCase("K-Touch U81t") && !model.equalsIgnoreCase("Lenovo A298t")
				&& !model.equalsIgnoreCase("Lenovo A320t") && !model.equalsIgnoreCase("Lenovo A360")
				&& !model.equalsIgnoreCase("Lenovo A65") && !model.equalsIgnoreCase("Lenovo A690")
				&& !model.equalsIgnoreCase("Lenovo A710e") && !model.equalsIgnoreCase("Lenovo A765e")
				&& !model.equalsIgnoreCase("Lenovo A788t") && !model.equalsIgnoreCase("Lenovo A828t")
				&& !model.equalsIgnoreCase("Lenovo K30-T") && !model.equalsIgnoreCase("Lenovo K800")
				&& !model.equalsIgnoreCase("Lenovo K860") && !model.equalsIgnoreCase("Lenovo S850t")
				&& !model.equalsIgnoreCase("Lenovo S880i") && !model.equalsIgnoreCase("Lenovo S899T")
				&& !model.equalsIgnoreCase("Lenovo S930") && !model.equalsIgnoreCase("LG-F240L")
				&& !model.equalsIgnoreCase("LT18i") && !model.equalsIgnoreCase("LT22i")
				&& !model.equalsIgnoreCase("MI 2S") && !model.equalsIgnoreCase("MI 2SC")
				&& !model.equalsIgnoreCase("MOTWX435KT") && !model.equalsIgnoreCase("Mswipe")
				&& !model.equalsIgnoreCase("MT620") && !model.equalsIgnoreCase("MT865")
				&& !model.equalsIgnoreCase("MX4 Pro") && !model.equalsIgnoreCase("MyPhone Rio Craze 3G")
				&& !model.equalsIgnoreCase("PAP3400DUO") && !model.equalsIgnoreCase("Prism")
				&& !model.equalsIgnoreCase("R819T") && !model.equalsIgnoreCase("SGH-T679")
				&& !model.equalsIgnoreCase("SM-T111M") && !model.equalsIgnoreCase("SM-T331")
				&& !model.equalsIgnoreCase("T9200") && !model.equalsIgnoreCase("TC55")
				&& !model.equalsIgnoreCase("TCLW989") && !model.equalsIgnoreCase("T-Mobile myTouch 3G Slide")
				&& !model.equalsIgnoreCase("TOOKY T1982") && !model.equalsIgnoreCase("U8510")
				&& !model.equalsIgnoreCase("U9500") && !model.equalsIgnoreCase("vivo S7t")
				&& !model.equalsIgnoreCase("vivo X710L") && !model.equalsIgnoreCase("vivo Y1")
				&& !model.equalsIgnoreCase("vivo Y15T") && !model.equalsIgnoreCase("XT882")
				&& !model.equalsIgnoreCase("ZTE Grand S") && !model.equalsIgnoreCase("ZTE N9120")
				&& !model.equalsIgnoreCase("ZTE Q505T") && !model.equalsIgnoreCase("ZTE Q705U")
				&& !model.equalsIgnoreCase("ZTE U788+") && !model.equalsIgnoreCase("ZTE U807")
				&& !model.equalsIgnoreCase("ZTE U817") && !model.equalsIgnoreCase("ZTE U880F1")
				&& !model.equalsIgnoreCase("ZTE U880s") && !model.equalsIgnoreCase("ZTE U970")
				&& !model.equalsIgnoreCase("ZTE V988") && !model.equalsIgnoreCase("ZTE-T U812")
				&& !model.equalsIgnoreCase("V.35") && !model.equalsIgnoreCase("XT1008")
				&& !model.equalsIgnoreCase("HTC 8088") && !model.equalsIgnoreCase("HTC M8Sw")
				&& !model.equalsIgnoreCase("HTC M9pw") && !model.equalsIgnoreCase("HTC D826d")
				&& !model.equalsIgnoreCase("YQ601") && !model.equalsIgnoreCase("Lenovo Z90-7")
				&& !model.equalsIgnoreCase("8681-M02") && !model.equalsIgnoreCase("PRO 5")
				&& !model.equalsIgnoreCase("ASUS_Z007") && !model.equalsIgnoreCase("SAMSUNG-SGH-I547")
				&& !model.equalsIgnoreCase("Lenovo A2010-a") && !model.equalsIgnoreCase("HUAWEI TAG-AL00")
				&& !model.equalsIgnoreCase("LG-H860") && !model.equalsIgnoreCase("ZUK Z2131")
				&& !model.equalsIgnoreCase("HTC M10u") && !model.equalsIgnoreCase("GN8003")
				&& !model.equalsIgnoreCase("MX6") && !model.equalsIgnoreCase("M1 E")
				&& !model.equalsIgnoreCase("LG-F600L") && !model.equalsIgnoreCase("Redmi Pro")
				&& !model.equalsIgnoreCase("MI MAX") && !model.equalsIgnoreCase("Redmi Note 4")
				&& !model.equalsIgnoreCase("SM-T713") && !model.equalsIgnoreCase("PRO 6s")
				&& !model.equalsIgnoreCase("Pixel XL") && !model.equalsIgnoreCase("Pixel")
				&& !model.equalsIgnoreCase("DX686") && !model.equalsIgnoreCase("LF5017")
				&& !model.equalsIgnoreCase("SM-G955N") && !model.equalsIgnoreCase("SM-G950N")
				&& !model.equalsIgnoreCase("LG-SU660") && !model.equalsIgnoreCase("IM-100S")
				&& !model.equalsIgnoreCase("LG-F240S") && !model.equalsIgnoreCase("LG-F650S")
				&& !model.equalsIgnoreCase("LG-F200S") && !model.equalsIgnoreCase("LGM-K121S")
				&& !model.equalsIgnoreCase("SHV-E140S") && !model.equalsIgnoreCase("TG-L800S")
				&& !model.equalsIgnoreCase("LG-F510S") && !model.equalsIgnoreCase("IM-A900S")
				&& !model.equalsIgnoreCase("SHV-E120S") && !model.equalsIgnoreCase("SM-A710S")
				&& !model.equalsIgnoreCase("IM-A760S") && !model.equalsIgnoreCase("SM-J500N0")
				&& !isGalaxyNote3Family(model, manufacturer) && !isGalaxyNote4Family(model, manufacturer)
				&& !isXperiaZ1Family(model, manufacturer) && !isGalaxyS6EdgeFamily(model, manufacturer)
				&& !model.toUpperCase(Locale.ENGLISH).contains("SC-01D"));

		// With default flags, any model outside the lists gets 11025. The last test in the chain
		// upper-cases the model with an English locale before contains, so it ignores case, unlike
		// the family tests.
		if (flag) {
			if (alternateRate) {
				return 3000.0;
			}
			return 11025.0;
		} else {
			return 3000.0;
		}
	}

	/**
	 * Returns 0 or 1, the two entries of gainIndices. Name tests ignore case, while the family
	 * tests use case-sensitive substring matching.
	 */
	private static int getGainIndex(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return 0;
		}

		// KFFOWI is excluded only with manufacturer Amazon or amzn; other listed models get gain
		// index 1.
		boolean flag = (!model.equalsIgnoreCase("A500") && !model.equalsIgnoreCase("ADR6410LVW")
				&& !model.equalsIgnoreCase("Coolpad 5952") && !model.equalsIgnoreCase("DROID2")
				&& !model.equalsIgnoreCase("F-05D") && !model.equalsIgnoreCase("GHONG W100")
				&& !model.equalsIgnoreCase("GT-I8250") && !model.equalsIgnoreCase("GT-S5360B")
				&& !model.equalsIgnoreCase("H30-C00") && !model.equalsIgnoreCase("HM 1SW")
				&& !model.equalsIgnoreCase("HTC 8060") && !model.equalsIgnoreCase("HTC M8t")
				&& !model.equalsIgnoreCase("HTC_M8x") && !model.equalsIgnoreCase("HTC One")
				&& !model.equalsIgnoreCase("HTC X920e") && !model.equalsIgnoreCase("Hyundai H6")
				&& !model.equalsIgnoreCase("K-Touch Tou ch 1") && !model.equalsIgnoreCase("K-Touch U9")
				&& !model.equalsIgnoreCase("Lenovo A278t") && !model.equalsIgnoreCase("Lenovo A288t")
				&& !model.equalsIgnoreCase("Lenovo A360t") && !model.equalsIgnoreCase("Lenovo A520")
				&& !model.equalsIgnoreCase("Lenovo B6000-H") && !model.equalsIgnoreCase("Lenovo A590")
				&& !model.equalsIgnoreCase("Lenovo A820t") && !model.equalsIgnoreCase("Lenovo K900")
				&& !model.equalsIgnoreCase("Lenovo P70") && !model.equalsIgnoreCase("Lenovo S720")
				&& !model.equalsIgnoreCase("LG-P970") && !model.equalsIgnoreCase("LT26i")
				&& !model.equalsIgnoreCase("LT28at") && !model.equalsIgnoreCase("LT30at")
				&& !model.equalsIgnoreCase("M030") && !model.equalsIgnoreCase("M031")
				&& !model.equalsIgnoreCase("MediaPad 7 Youth") && !model.equalsIgnoreCase("MediaPad X1 7.0")
				&& !model.equalsIgnoreCase("MI 4LTE") && !model.equalsIgnoreCase("Milestone 2")
				&& !model.equalsIgnoreCase("MT680") && !model.equalsIgnoreCase("R801")
				&& !model.equalsIgnoreCase("S36h") && !model.equalsIgnoreCase("TOOKY T1982")
				&& !model.equalsIgnoreCase("VS840 4G") && !model.equalsIgnoreCase("VS930 4G")
				&& !model.equalsIgnoreCase("VTAB1008") && !model.equalsIgnoreCase("XM50t")
				&& !model.equalsIgnoreCase("ZTE U985") && !model.equalsIgnoreCase("PMID705GTV")
				&& !model.equalsIgnoreCase("X800+")
				&& (!model.equalsIgnoreCase("KFFOWI") || !manufacturer.equalsIgnoreCase("Amazon"))
				&& (!model.equalsIgnoreCase("KFFOWI") || !manufacturer.equalsIgnoreCase("amzn"))
				&& !model.equalsIgnoreCase("Lenovo TAB 2 A10-70F")
				&& !isGalaxyTab10Family(model, manufacturer)
				&& !isGalaxyTab2LargeFamily(model, manufacturer)
				&& !isGalaxyNote2Family(model, manufacturer));

		if (flag) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Returns 0 on both branches, so channelCount always starts at 0.
	 */
	private static int getBaseOffset(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return 0;
		}

		return 0;
	}

	/**
	 * The result seeds passCount. Possible values are 0, 1, 2, 3, 4, 5, 6 and 8, and 7 is never
	 * returned. Lists are tested in the order 0, 8, 6, 5, 4, 3, 2, 1, then one family test, then
	 * the fallback.
	 */
	private static int getInputGainCode(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return 2;
		}

		// Lists are checked in order and the first match wins. For example "LG-F600L" is in this
		// list and in the 5 list, so it returns 0.
		boolean known = (model.equalsIgnoreCase("2014811") || model.equalsIgnoreCase("2014812")
				|| model.equalsIgnoreCase("2014813") || model.equalsIgnoreCase("2014817")
				|| model.equalsIgnoreCase("3005") || model.equalsIgnoreCase("8720")
				|| model.equalsIgnoreCase("Che1-CL10") || model.equalsIgnoreCase("Che1-CL20")
				|| model.equalsIgnoreCase("Coolpad 5951") || model.equalsIgnoreCase("Coolpad 7290")
				|| model.equalsIgnoreCase("Coolpad 7620L") || model.equalsIgnoreCase("Coolpad 8690")
				|| model.equalsIgnoreCase("Coolpad 8970L") || model.equalsIgnoreCase("G620-L75")
				|| model.equalsIgnoreCase("GT-P5210") || model.equalsIgnoreCase("GT-S6810L")
				|| model.equalsIgnoreCase("HM 1SW") || model.equalsIgnoreCase("HTC 603e")
				|| model.equalsIgnoreCase("HTC 8060") || model.equalsIgnoreCase("HTC D816v")
				|| model.equalsIgnoreCase("HTC D826t") || model.equalsIgnoreCase("HTC One X+")
				|| model.equalsIgnoreCase("HTC T329t") || model.equalsIgnoreCase("HUAWEI C8817E")
				|| model.equalsIgnoreCase("HUAWEI G718") || model.equalsIgnoreCase("HUAWEI Y530")
				|| model.equalsIgnoreCase("IQ445") || model.equalsIgnoreCase("K-Touch Tou ch 2")
				|| model.equalsIgnoreCase("K-Touch U81t") || model.equalsIgnoreCase("Lenovo A278t")
				|| model.equalsIgnoreCase("Lenovo A320t") || model.equalsIgnoreCase("Lenovo A5800-D")
				|| model.equalsIgnoreCase("Lenovo A590") || model.equalsIgnoreCase("Lenovo A766")
				|| model.equalsIgnoreCase("Lenovo A800") || model.equalsIgnoreCase("Lenovo S880i")
				|| model.equalsIgnoreCase("Lenovo S930") || model.equalsIgnoreCase("Lenovo S939")
				|| model.equalsIgnoreCase("Lenovo Z2") || model.equalsIgnoreCase("LG-E975")
				|| model.equalsIgnoreCase("LG-H959") || model.equalsIgnoreCase("LG-LS840")
				|| model.equalsIgnoreCase("m1 note") || model.equalsIgnoreCase("MediaPad 7 Youth")
				|| model.equalsIgnoreCase("MI 1SC") || model.equalsIgnoreCase("MI 2A")
				|| model.equalsIgnoreCase("MI 4W") || model.equalsIgnoreCase("MI-ONE Plus")
				|| model.equalsIgnoreCase("Nexus 5") || model.equalsIgnoreCase("TC55")
				|| model.equalsIgnoreCase("TCL M2M") || model.equalsIgnoreCase("TCL P308L")
				|| model.equalsIgnoreCase("U8510") || model.equalsIgnoreCase("vivo X510t")
				|| model.equalsIgnoreCase("vivo X5Max L") || model.equalsIgnoreCase("vivo Y13L")
				|| model.equalsIgnoreCase("vivo Y23L") || model.equalsIgnoreCase("vivo Y29L")
				|| model.equalsIgnoreCase("X907") || model.equalsIgnoreCase("XM50h")
				|| model.equalsIgnoreCase("XT1032") || model.equalsIgnoreCase("XT1092")
				|| model.equalsIgnoreCase("ZTE N5S") || model.equalsIgnoreCase("ZTE Q503U")
				|| model.equalsIgnoreCase("ZTE Q505T") || model.equalsIgnoreCase("ZTE Q802T")
				|| model.equalsIgnoreCase("ZTE U807") || model.equalsIgnoreCase("ZTE U880F1")
				|| model.equalsIgnoreCase("SM-A500M") || model.equalsIgnoreCase("SM-E500M")
				|| model.equalsIgnoreCase("NX508J") || model.equalsIgnoreCase("MotoE2")
				|| model.equalsIgnoreCase("SM-G3556D") || model.equalsIgnoreCase("V.35")
				|| model.equalsIgnoreCase("HTC Desire EYE") || model.equalsIgnoreCase("ASUS_Z00ADB")
				|| model.equalsIgnoreCase("Lenovo X2Pt5") || model.equalsIgnoreCase("vivo Y923")
				|| model.equalsIgnoreCase("vivo Y927") || model.equalsIgnoreCase("LG-D331")
				|| model.equalsIgnoreCase("D5106") || model.equalsIgnoreCase("XT1008")
				|| model.equalsIgnoreCase("LG-D680") || model.equalsIgnoreCase("HUAWEI G630-U00")
				|| model.equalsIgnoreCase("M463C") || model.equalsIgnoreCase("vivo X5Max V")
				|| model.equalsIgnoreCase("SM-N9150") || model.equalsIgnoreCase("HTC D820t")
				|| model.equalsIgnoreCase("HTC 8088") || model.equalsIgnoreCase("DOOV D800")
				|| model.equalsIgnoreCase("HTC D826d") || model.equalsIgnoreCase("XT1079")
				|| model.equalsIgnoreCase("YQ601") || model.equalsIgnoreCase("MotoE2")
				|| model.equalsIgnoreCase("XT1095") || model.equalsIgnoreCase("D2004")
				|| model.equalsIgnoreCase("E2306") || model.equalsIgnoreCase("HTC E9t")
				|| model.equalsIgnoreCase("vivo Y613F") || model.equalsIgnoreCase("HTC E9pw")
				|| model.equalsIgnoreCase("SCL-AL00") || model.equalsIgnoreCase("A51")
				|| model.equalsIgnoreCase("G620S-UL00") || model.equalsIgnoreCase("A31c")
				|| model.equalsIgnoreCase("ZTE V815W") || model.equalsIgnoreCase("MediaPad 10 Link+")
				|| model.equalsIgnoreCase("X1 7.0") || model.equalsIgnoreCase("ZTE Q806T")
				|| model.equalsIgnoreCase("Nexus 6P")
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon"))
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn"))
				|| model.equalsIgnoreCase("HM NOTE 1S") || model.equalsIgnoreCase("vivo X6D")
				|| model.equalsIgnoreCase("m1 metal") || model.equalsIgnoreCase("LG-H950")
				|| model.equalsIgnoreCase("SAMSUNG-SGH-I547") || model.equalsIgnoreCase("Lenovo A2010-a")
				|| model.equalsIgnoreCase("PRO 6") || model.equalsIgnoreCase("LG-F700K")
				|| model.equalsIgnoreCase("LG-H868") || model.equalsIgnoreCase("IM-A840S")
				|| model.equalsIgnoreCase("SM-G530F") || model.equalsIgnoreCase("SM-A500F")
				|| model.equalsIgnoreCase("LG-F600L") || model.equalsIgnoreCase("SM-J110M")
				|| model.equalsIgnoreCase("MI MAX") || model.equalsIgnoreCase("SM-T713")
				|| model.equalsIgnoreCase("Pixel XL") || model.equalsIgnoreCase("Pixel")
				|| model.equalsIgnoreCase("Lenovo TAB 2 A10-70F") || model.equalsIgnoreCase("LG-F510S")
				|| model.equalsIgnoreCase("LG-F160S") || model.equalsIgnoreCase("LG-SU660")
				|| model.equalsIgnoreCase("LG-F180S") || model.equalsIgnoreCase("IM-A900S")
				|| model.equalsIgnoreCase("IM-A890S") || model.equalsIgnoreCase("IM-A910S")
				|| model.equalsIgnoreCase("IM-A850S") || model.equalsIgnoreCase("IM-A870S")
				|| model.equalsIgnoreCase("SM-A500S") || model.equalsIgnoreCase("SHV-E120S")
				|| model.equalsIgnoreCase("SHV-E170S") || model.equalsIgnoreCase("SM-A800S")
				|| model.equalsIgnoreCase("SM-G850S") || model.equalsIgnoreCase("SHV-E110S")
				|| model.equalsIgnoreCase("SM-A700S") || model.equalsIgnoreCase("SM-G600S")
				|| model.equalsIgnoreCase("TG-L900S") || model.equalsIgnoreCase("SM-A500L")
				|| model.equalsIgnoreCase("IM-A900K") || isMotoXFamily(model, manufacturer)
				|| isGalaxyS5Family(model, manufacturer) || isGalaxyNote3Family(model, manufacturer)
				|| isXperiaZ1Family(model, manufacturer));

		// 0 is also what an unlisted model gets when fallbackEnabled is false.
		if (known) {
			return 0;
		}

		// Reached only when the first list missed.
		known = (model.equalsIgnoreCase("M355") || model.equalsIgnoreCase("M356")
				|| model.equalsIgnoreCase("XT702") || model.equalsIgnoreCase("vivo X710L")
				|| model.equalsIgnoreCase("ZTE Q705U") || model.equalsIgnoreCase("m3")
				|| model.equalsIgnoreCase("GN8003") || model.equalsIgnoreCase("MX6")
				|| model.equalsIgnoreCase("M1 E"));

		if (known) {
			return 8;
		}

		known = (model.equalsIgnoreCase("EVO") || model.equalsIgnoreCase("HTC One S")
				|| model.equalsIgnoreCase("Lenovo A680") || model.equalsIgnoreCase("MX4")
				|| model.equalsIgnoreCase("vivo X5V") || model.equalsIgnoreCase("SM-N9100")
				|| model.equalsIgnoreCase("SM-N9108V") || model.equalsIgnoreCase("SM-N9106W")
				|| model.equalsIgnoreCase("YUSUN LA2-W") || model.equalsIgnoreCase("SM-G9287")
				|| model.equalsIgnoreCase("SM-N920V") || model.equalsIgnoreCase("SM-N920F")
				|| model.equalsIgnoreCase("SM-N920R4") || model.equalsIgnoreCase("SM-N920W8")
				|| model.equalsIgnoreCase("SM-N920A") || model.equalsIgnoreCase("SM-N920T")
				|| model.equalsIgnoreCase("SM-N920P") || model.equalsIgnoreCase("SM-N920I")
				|| model.equalsIgnoreCase("SM-N9208") || model.equalsIgnoreCase("SM-N920S")
				|| model.equalsIgnoreCase("SM-N920L") || model.equalsIgnoreCase("SM-N920G")
				|| model.equalsIgnoreCase("SM-N915S") || model.equalsIgnoreCase("ZUK Z2131")
				|| model.equalsIgnoreCase("PRO 6s") || isGalaxyS6EdgeFamily(model, manufacturer));

		if (known) {
			return 6;
		}

		known = (model.equalsIgnoreCase("HTC Z710t") || model.equalsIgnoreCase("LG-F800K")
				|| model.equalsIgnoreCase("LG-F800") || model.equalsIgnoreCase("LG-F800S")
				|| model.equalsIgnoreCase("LG-F800L") || model.equalsIgnoreCase("LG-H910")
				|| model.equalsIgnoreCase("LG-H915") || model.equalsIgnoreCase("LG-H990DS")
				|| model.equalsIgnoreCase("LG-H990N") || model.equalsIgnoreCase("LG-H990T")
				|| model.equalsIgnoreCase("LG-LS997") || model.equalsIgnoreCase("LG-VS995")
				|| model.equalsIgnoreCase("LG-US996") || model.equalsIgnoreCase("LG-H918")
				|| model.equalsIgnoreCase("LG-H900") || model.equalsIgnoreCase("LG-H901")
				|| model.equalsIgnoreCase("LG-H960") || model.equalsIgnoreCase("LG-F600")
				|| model.equalsIgnoreCase("LG-F600S") || model.equalsIgnoreCase("LG-F600K")
				|| model.equalsIgnoreCase("LG-F600L") || model.equalsIgnoreCase("LG-VS990")
				|| model.equalsIgnoreCase("LG-H961N") || model.equalsIgnoreCase("LG-H961S")
				|| model.equalsIgnoreCase("LG-H962") || model.equalsIgnoreCase("LG-H968"));

		if (known) {
			return 5;
		}

		// The nested parentheses inside this test group part of the same OR chain and do not
		// change the result.
		known = (model.equalsIgnoreCase("2014011") || model.equalsIgnoreCase("A690")
				|| model.equalsIgnoreCase("A720") || model.equalsIgnoreCase("AMOI A920W")
				|| model.equalsIgnoreCase("AMOI N890") || model.equalsIgnoreCase("AUX V950")
				|| model.equalsIgnoreCase("BIRD A11C") || model.equalsIgnoreCase("C605")
				|| model.equalsIgnoreCase("C8817D") || model.equalsIgnoreCase("Coolpad 5892")
				|| model.equalsIgnoreCase("Coolpad 5952") || model.equalsIgnoreCase("Coolpad 7235")
				|| model.equalsIgnoreCase("Coolpad 7295C") || model.equalsIgnoreCase("Coolpad 7296")
				|| model.equalsIgnoreCase("Coolpad 7298A") || model.equalsIgnoreCase("Coolpad 8297W")
				|| model.equalsIgnoreCase("Coolpad 8675") || model.equalsIgnoreCase("Coolpad 9976A")
				|| model.equalsIgnoreCase("Coolpad8295M") || model.equalsIgnoreCase("DOOV C1")
				|| model.equalsIgnoreCase("DOOV D360") || model.equalsIgnoreCase("DOOV D500")
				|| model.equalsIgnoreCase("DOOV S1") || model.equalsIgnoreCase("DOOV_D50")
				|| model.equalsIgnoreCase("DROIDX") || model.equalsIgnoreCase("G621-TL00M")
				|| model.equalsIgnoreCase("GN137") || model.equalsIgnoreCase("GN180")
				|| model.equalsIgnoreCase("GN305") || model.equalsIgnoreCase("GN700W")
				|| model.equalsIgnoreCase("GN705T") || model.equalsIgnoreCase("GN9000")
				|| model.equalsIgnoreCase("GT-I9050") || model.equalsIgnoreCase("GT-I9220")
				|| model.equalsIgnoreCase("GT-S7278") || model.equalsIgnoreCase("H30-C00")
				|| model.equalsIgnoreCase("H30-U10") || model.equalsIgnoreCase("Hasee_H45_T2")
				|| model.equalsIgnoreCase("HM 1SC") || model.equalsIgnoreCase("HS-T950")
				|| model.equalsIgnoreCase("HS-T959") || model.equalsIgnoreCase("HTC D516t")
				|| model.equalsIgnoreCase("HTC D610t") || model.equalsIgnoreCase("HTC D816t")
				|| model.equalsIgnoreCase("HTC D816w") || model.equalsIgnoreCase("HTC D820u")
				|| model.equalsIgnoreCase("HTC M8St") || model.equalsIgnoreCase("HTC M8t")
				|| model.equalsIgnoreCase("HTC_M8x") || model.equalsIgnoreCase("HTC One X")
				|| model.equalsIgnoreCase("HTC6435LVW") || model.equalsIgnoreCase("HUAWEI C8816")
				|| model.equalsIgnoreCase("HUAWEI C8816D") || model.equalsIgnoreCase("HUAWEI G510-0010")
				|| model.equalsIgnoreCase("HUAWEI G610-T00") || model.equalsIgnoreCase("HUAWEI G610-U00")
				|| model.equalsIgnoreCase("HUAWEI G716-L070") || model.equalsIgnoreCase("HUAWEI G750-T20")
				|| model.equalsIgnoreCase("HUAWEI P6-C00") || model.equalsIgnoreCase("HUAWEI U8661")
				|| model.equalsIgnoreCase("HUAWEI U9200") || model.equalsIgnoreCase("HUAWEI Y320-U01")
				|| model.equalsIgnoreCase("HUAWEI Y325-T00") || model.equalsIgnoreCase("HUAWEI Y516-T00")
				|| model.equalsIgnoreCase("HS-U970") || model.equalsIgnoreCase("HS-X8T")
				|| model.equalsIgnoreCase("Jiayu G2") || model.equalsIgnoreCase("JY_G2F")
				|| model.equalsIgnoreCase("K-Touch T619") || model.equalsIgnoreCase("K-Touch Tou ch 1")
				|| model.equalsIgnoreCase("K-Touch U9") || model.equalsIgnoreCase("K-Touch W619")
				|| model.equalsIgnoreCase("K-Touch W95") || model.equalsIgnoreCase("KR-CONOR E188")
				|| model.equalsIgnoreCase("LA2-T") || (model.equalsIgnoreCase("Lenovo A308t") || model.equalsIgnoreCase("Lenovo A360t")
						|| model.equalsIgnoreCase("Lenovo A560") || model.equalsIgnoreCase("Lenovo A628t")
						|| model.equalsIgnoreCase("Lenovo A630t") || model.equalsIgnoreCase("Lenovo A660")
						|| model.equalsIgnoreCase("Lenovo A668t") || model.equalsIgnoreCase("Lenovo A670t")
						|| model.equalsIgnoreCase("Lenovo A708t") || model.equalsIgnoreCase("Lenovo A788t")
						|| model.equalsIgnoreCase("Lenovo A830") || model.equalsIgnoreCase("Lenovo A850+")
						|| model.equalsIgnoreCase("Lenovo A880") || model.equalsIgnoreCase("Lenovo A889")
						|| model.equalsIgnoreCase("Lenovo B6000") || model.equalsIgnoreCase("Lenovo B6000-H")
						|| model.equalsIgnoreCase("Lenovo K920") || model.equalsIgnoreCase("Lenovo P700")
						|| model.equalsIgnoreCase("Lenovo P770") || model.equalsIgnoreCase("Lenovo S660")
						|| model.equalsIgnoreCase("Lenovo S820") || model.equalsIgnoreCase("Lenovo S850t")
						|| model.equalsIgnoreCase("Lenovo S860e") || model.equalsIgnoreCase("Lenovo S898t+")
						|| model.equalsIgnoreCase("Lenovo S890") || model.equalsIgnoreCase("Lenovo S938t")
						|| model.equalsIgnoreCase("Lenovo S968t") || model.equalsIgnoreCase("LG-F160K")
						|| model.equalsIgnoreCase("LG-P990") || model.equalsIgnoreCase("LNV-Lenovo A380e")
						|| model.equalsIgnoreCase("LNV-Lenovo A780e") || model.equalsIgnoreCase("M1")
						|| model.equalsIgnoreCase("MAX X7") || model.equalsIgnoreCase("MB855")
						|| model.equalsIgnoreCase("ME722") || model.equalsIgnoreCase("MediaPad 10 LINK")
						|| model.equalsIgnoreCase("MediaPad X1 7.0") || model.equalsIgnoreCase("MI 2S")
						|| model.equalsIgnoreCase("MT27i") || model.equalsIgnoreCase("MX4 Pro")
						|| model.equalsIgnoreCase("N5117") || model.equalsIgnoreCase("N5207")
						|| model.equalsIgnoreCase("NX505J") || model.equalsIgnoreCase("Philips W8355")
						|| model.equalsIgnoreCase("R813T") || model.equalsIgnoreCase("R821T")
						|| model.equalsIgnoreCase("R827T") || model.equalsIgnoreCase("R829T")
						|| model.equalsIgnoreCase("R833T") || model.equalsIgnoreCase("R850")
						|| model.equalsIgnoreCase("SCH-P729") || model.equalsIgnoreCase("SM-G5108Q")
						|| model.equalsIgnoreCase("T8620") || model.equalsIgnoreCase("T8951")
						|| model.equalsIgnoreCase("TCL J720") || model.equalsIgnoreCase("TCL P301M")
						|| model.equalsIgnoreCase("TCL P728M") || model.equalsIgnoreCase("TCL S700")
						|| model.equalsIgnoreCase("TCL S720T") || model.equalsIgnoreCase("TCL S950")
						|| model.equalsIgnoreCase("TCL S960") || model.equalsIgnoreCase("TD009")
						|| model.equalsIgnoreCase("U8836D") || model.equalsIgnoreCase("UMI_X1")
						|| model.equalsIgnoreCase("vivo E3") || model.equalsIgnoreCase("vivo S7")
						|| model.equalsIgnoreCase("vivo S9") || model.equalsIgnoreCase("vivo V2")
						|| model.equalsIgnoreCase("vivo X1") || model.equalsIgnoreCase("vivo X5L")
						|| model.equalsIgnoreCase("vivo Y13") || model.equalsIgnoreCase("vivo Y22")
						|| model.equalsIgnoreCase("vivo Y27") || model.equalsIgnoreCase("vivo Y3t")
						|| model.equalsIgnoreCase("W960") || model.equalsIgnoreCase("X909T"))
				|| model.equalsIgnoreCase("XM50t") || model.equalsIgnoreCase("XT800")
				|| model.equalsIgnoreCase("Y3t") || model.equalsIgnoreCase("Y511-U00")
				|| model.equalsIgnoreCase("ZTE G717C") || model.equalsIgnoreCase("ZTE N880G")
				|| model.equalsIgnoreCase("ZTE N881F") || model.equalsIgnoreCase("ZTE N980")
				|| model.equalsIgnoreCase("ZTE Q201T") || model.equalsIgnoreCase("ZTE Q501T")
				|| model.equalsIgnoreCase("ZTE Q501U") || model.equalsIgnoreCase("ZTE Q503U")
				|| model.equalsIgnoreCase("ZTE U795") || model.equalsIgnoreCase("ZTE U818")
				|| model.equalsIgnoreCase("ZTE U879") || model.equalsIgnoreCase("ZTE U960E")
				|| model.equalsIgnoreCase("ZTE U960s2") || model.equalsIgnoreCase("ZTE U960s3")
				|| model.equalsIgnoreCase("ZTE U968") || model.equalsIgnoreCase("ZTE U988S")
				|| model.equalsIgnoreCase("ZTE V967S") || model.equalsIgnoreCase("ZTE-U969")
				|| model.equalsIgnoreCase("M571C") || model.equalsIgnoreCase("MX5")
				|| model.equalsIgnoreCase("M578C") || model.equalsIgnoreCase("m2")
				|| model.equalsIgnoreCase("PRO 5") || model.equalsIgnoreCase("PRO 6 Plus")
				|| model.equalsIgnoreCase("LF5017") || model.equalsIgnoreCase("IM-100S")
				|| model.equalsIgnoreCase("ONEPLUS A5000") || isXperiaZUltraFamily(model, manufacturer));

		if (known) {
			return 4;
		}

		known = (model.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || model.equalsIgnoreCase("DROID X2")
				|| model.equalsIgnoreCase("DROID3") || model.equalsIgnoreCase("HYUNDAI H6")
				|| model.equalsIgnoreCase("Motorola Electrify") || model.equalsIgnoreCase("MT870")
				|| model.equalsIgnoreCase("U701") || model.equalsIgnoreCase("V62A")
				|| model.equalsIgnoreCase("vivo S7t") || model.equalsIgnoreCase("vivo Y20T")
				|| model.equalsIgnoreCase("XT882") || model.equalsIgnoreCase("LG-F240S")
				|| model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S")
				|| model.equalsIgnoreCase("LGM-K121S") || model.equalsIgnoreCase("SHV-E140S")
				|| model.equalsIgnoreCase("TG-L800S"));

		if (known) {
			return 3;
		}

		known = (model.equalsIgnoreCase("DROID RAZR") || model.equalsIgnoreCase("droid2")
				|| model.equalsIgnoreCase("GT-I8250") || model.equalsIgnoreCase("GT-I9128")
				|| model.equalsIgnoreCase("GT-S5570I") || model.equalsIgnoreCase("GT-S7568")
				|| model.equalsIgnoreCase("HTC 802d") || model.equalsIgnoreCase("HTC 802t")
				|| model.equalsIgnoreCase("HTC 802w") || model.equalsIgnoreCase("HTC One")
				|| model.equalsIgnoreCase("HTC X920e") || model.equalsIgnoreCase("Lenovo A820t")
				|| model.equalsIgnoreCase("Lenovo A828t") || model.equalsIgnoreCase("mb860")
				|| model.equalsIgnoreCase("ME525+") || model.equalsIgnoreCase("milestone")
				|| model.equalsIgnoreCase("SM-T111M") || model.equalsIgnoreCase("U701T")
				|| model.equalsIgnoreCase("ZTE U880s"));

		if (known) {
			return 2;
		}

		// This test reads Build.MANUFACTURER directly, not the manufacturer argument.
		known = (Build.MANUFACTURER.equalsIgnoreCase("motorola") || model.equalsIgnoreCase("Galaxy Nexus")
				|| model.equalsIgnoreCase("Lenovo P70") || model.equalsIgnoreCase("MI 4LTE")
				|| model.equalsIgnoreCase("Nexus S") || model.equalsIgnoreCase("S36h")
				|| model.equalsIgnoreCase("T9200") || model.equalsIgnoreCase("U9500")
				|| model.equalsIgnoreCase("vivo S7i(t)") || model.equalsIgnoreCase("XT1058")
				|| isGalaxyS4Family(model, manufacturer) || isGalaxyTab10Family(model, manufacturer));

		if (known) {
			return 1;
		}

		// This family is tested after all lists, so a model that is also in a list takes that
		// list's value instead.
		if (isGalaxyNote4Family(model, manufacturer)) {
			return 0;
		}

		// Unlisted devices get 2 while fallbackEnabled holds, the same value useDefaultsOnly
		// returns.
		if (fallbackEnabled) {
			return 2;
		}

		// Reached only when fallbackEnabled is false.
		return 0;
	}

	/**
	 * True only for six exact model names, compared ignoring case. The result seeds useAltChannel.
	 */
	private static boolean isSpecialStereoDevice(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return false;
		}

		boolean flag = (model.equalsIgnoreCase("GT-I8250") || model.equalsIgnoreCase("GT-S5820")
				|| model.equalsIgnoreCase("GT-S6102") || model.equalsIgnoreCase("SPH-D600")
				|| model.equalsIgnoreCase("SPH-M830") || model.equalsIgnoreCase("SPH-M950"));

		if (flag) {
			return true;
		}

		return false;
	}

	/**
	 * Tests run from the highest level down: 100, 75, 50, 25, then the fallback 0x10 (16). A model
	 * in two lists would get the higher level, because that list is tested first.
	 */
	private static int getOutputLevel(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return 0x10;
		}

		boolean highOutput = (model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("2014817"));

		if (highOutput) {
			return 100;
		}

		if (model.equalsIgnoreCase("M578C")) {
			return 75;
		}

		boolean midOutput = (model.equalsIgnoreCase("C771") || model.equalsIgnoreCase("DROID3")
				|| model.equalsIgnoreCase("GT-S6102") || model.equalsIgnoreCase("HTC 9060")
				|| model.equalsIgnoreCase("HTC D610t") || model.equalsIgnoreCase("HTC D816t")
				|| model.equalsIgnoreCase("HTC D820u") || model.equalsIgnoreCase("HTC One")
				|| model.equalsIgnoreCase("HTC X920e") || model.equalsIgnoreCase("Lenovo K900")
				|| model.equalsIgnoreCase("M9") || model.equalsIgnoreCase("MT620")
				|| model.equalsIgnoreCase("vivo X5V") || model.equalsIgnoreCase("ZTE-T U880")
				|| model.equalsIgnoreCase("L823") || model.equalsIgnoreCase("SM-A8000")
				|| model.equalsIgnoreCase("2014011") || model.equalsIgnoreCase("HTC M8d")
				|| model.equalsIgnoreCase("m2") || model.equalsIgnoreCase("SM-A5100")
				|| model.equalsIgnoreCase("m3") || model.equalsIgnoreCase("Pixel XL")
				|| model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("SM-N920K")
				|| isGalaxyS6EdgeFamily(model, manufacturer));

		if (midOutput) {
			return 50;
		}

		boolean lowOutput = (model.equalsIgnoreCase("vivo X1") || model.equalsIgnoreCase("M1")
				|| model.equalsIgnoreCase("R833T") || model.equalsIgnoreCase("SCH-i889")
				|| model.equalsIgnoreCase("SM-G5108Q") || model.equalsIgnoreCase("XT1032")
				|| model.equalsIgnoreCase("XT1092") || model.equalsIgnoreCase("MotoE2")
				|| model.equalsIgnoreCase("HTC M9pw") || model.equalsIgnoreCase("XT1079")
				|| model.equalsIgnoreCase("MotoE2") || model.equalsIgnoreCase("MediaPad 10 Link+")
				|| model.equalsIgnoreCase("SM-G9300") || model.equalsIgnoreCase("IM-100S")
				|| model.equalsIgnoreCase("LG-F240S") || model.equalsIgnoreCase("LG-F650S")
				|| model.equalsIgnoreCase("LG-F200S") || model.equalsIgnoreCase("LGM-K121S")
				|| model.equalsIgnoreCase("SHV-E140S") || model.equalsIgnoreCase("TG-L800S")
				|| isMotoXFamily(model, manufacturer));

		if (lowOutput) {
			return 25;
		}

		return 0x10;
	}

	/**
	 * Levels run 100, 75, 50, 25, then 1 or 25. Because midInput and the last fallback both give
	 * 25, midInput changes the outcome only when alternateLevel is true.
	 */
	private static int getInputLevel(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return 1;
		}

		if (model.equalsIgnoreCase("R819T")) {
			return 100;
		}

		if (model.equalsIgnoreCase("HTC 603e")) {
			return 75;
		}

		boolean highInput = (model.equalsIgnoreCase("GT-I9128") || model.equalsIgnoreCase("GT-S6810L")
				|| model.equalsIgnoreCase("HTC One X+") || model.equalsIgnoreCase("HTC One S")
				|| model.equalsIgnoreCase("HTC Desire EYE") || model.equalsIgnoreCase("Lenovo TAB 2 A10-70F"));

		if (highInput) {
			return 50;
		}

		// Besides model names, this test reads Build.MANUFACTURER directly for four manufacturers
		// and ignores the manufacturer argument there.
		boolean midInput = (model.equalsIgnoreCase("2013023") || model.equalsIgnoreCase("C8800")
				|| model.equalsIgnoreCase("Che1-CL10") || model.equalsIgnoreCase("G630-U20")
				|| model.equalsIgnoreCase("GT-P5210") || model.equalsIgnoreCase("GT-S6810L")
				|| model.equalsIgnoreCase("HTC One X") || model.equalsIgnoreCase("HTC One_M8")
				|| model.equalsIgnoreCase("HTC S720t") || model.equalsIgnoreCase("HTC T329t")
				|| model.equalsIgnoreCase("HTC T528t") || model.equalsIgnoreCase("HTC6435LVW")
				|| model.equalsIgnoreCase("HUAWEI Y320-U151") || model.equalsIgnoreCase("Lenovo A320t")
				|| model.equalsIgnoreCase("Lenovo A788t") || model.equalsIgnoreCase("LG-D855")
				|| model.equalsIgnoreCase("LG-E975") || model.equalsIgnoreCase("MI 3")
				|| model.equalsIgnoreCase("SGH-T679") || model.equalsIgnoreCase("SM-A700FD")
				|| model.equalsIgnoreCase("SM-G3502I") || model.equalsIgnoreCase("vivo Y15T")
				|| model.equalsIgnoreCase("SM-E7000") || model.equalsIgnoreCase("V.35")
				|| model.equalsIgnoreCase("XT1008") || model.equalsIgnoreCase("HTC 8088")
				|| model.equalsIgnoreCase("HTC M8Sw") || model.equalsIgnoreCase("HTC M9pw")
				|| model.equalsIgnoreCase("A51") || model.equalsIgnoreCase("Nexus 6P")
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon"))
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn"))
				|| model.equalsIgnoreCase("HM NOTE 1S") || model.equalsIgnoreCase("ONEPLUS A3000")
				|| model.equalsIgnoreCase("SM-G530F") || model.equalsIgnoreCase("SM-J110M")
				|| model.equalsIgnoreCase("MI MAX") || model.equalsIgnoreCase("Pixel XL")
				|| model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("PRO 6 Plus")
				|| android.os.Build.MANUFACTURER.equalsIgnoreCase("Huawei") || android.os.Build.MANUFACTURER.equalsIgnoreCase("HTC")
				|| android.os.Build.MANUFACTURER.equalsIgnoreCase("Lenovo") || android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
				|| isGalaxyNote4Family(model, manufacturer));

		if (midInput) {
			return 25;
		}

		if (alternateLevel) {
			return 1;
		}

		return 25;
	}

	/**
	 * Returns 2000, 4000 or 7350, the three cases updateHeaderMode distinguishes. narrowFrame is
	 * tested first, so a model in both lists gets 2000.
	 */
	private static int getFrameSize(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return 7350;
		}

		boolean narrowFrame = (model.equalsIgnoreCase("2014811") || model.equalsIgnoreCase("2014812")
				|| model.equalsIgnoreCase("2014813") || model.equalsIgnoreCase("2014817")
				|| model.equalsIgnoreCase("3005") || model.equalsIgnoreCase("35G")
				|| model.equalsIgnoreCase("C8817D") || model.equalsIgnoreCase("Che1-CL10")
				|| model.equalsIgnoreCase("Che1-CL20") || model.equalsIgnoreCase("Coolpad 5892")
				|| model.equalsIgnoreCase("Coolpad 5952") || model.equalsIgnoreCase("Coolpad 7620L")
				|| model.equalsIgnoreCase("Coolpad 8017") || model.equalsIgnoreCase("E5670")
				|| model.equalsIgnoreCase("G17") || model.equalsIgnoreCase("G620-L75")
				|| model.equalsIgnoreCase("G621-TL00M") || model.equalsIgnoreCase("G630-U20")
				|| model.equalsIgnoreCase("GHONG W100") || model.equalsIgnoreCase("GT-I8268")
				|| model.equalsIgnoreCase("GT-I9050") || model.equalsIgnoreCase("GT-I9168I")
				|| model.equalsIgnoreCase("GT-I9200") || model.equalsIgnoreCase("GT-I9208")
				|| model.equalsIgnoreCase("GT-S6102") || model.equalsIgnoreCase("H30-C00")
				|| model.equalsIgnoreCase("HM 1SC") || model.equalsIgnoreCase("HM 1SW")
				|| model.equalsIgnoreCase("HTC 5088") || model.equalsIgnoreCase("HTC 7088")
				|| model.equalsIgnoreCase("HTC D820u") || model.equalsIgnoreCase("HUAWEI B199")
				|| model.equalsIgnoreCase("HUAWEI C8816") || model.equalsIgnoreCase("HUAWEI C8816D")
				|| model.equalsIgnoreCase("HUAWEI C8817E") || model.equalsIgnoreCase("HUAWEI G630-T00")
				|| model.equalsIgnoreCase("HUAWEI G716-L070") || model.equalsIgnoreCase("HUAWEI G718")
				|| model.equalsIgnoreCase("HUAWEI SC-CL00") || model.equalsIgnoreCase("HUAWEI T8300")
				|| model.equalsIgnoreCase("HUAWEI T8950") || model.equalsIgnoreCase("HUAWEI Y560-L01")
				|| model.equalsIgnoreCase("IM-A850K") || model.equalsIgnoreCase("IM-A910K")
				|| model.equalsIgnoreCase("K-Touch Tou ch 1") || model.equalsIgnoreCase("K-Touch Tou ch 2")
				|| model.equalsIgnoreCase("K-Touch Tou ch3") || model.equalsIgnoreCase("Lenovo A366t")
				|| model.equalsIgnoreCase("Lenovo A500") || model.equalsIgnoreCase("Lenovo A520")
				|| model.equalsIgnoreCase("Lenovo A560") || model.equalsIgnoreCase("Lenovo A65")
				|| model.equalsIgnoreCase("Lenovo K30-T") || model.equalsIgnoreCase("Lenovo K920")
				|| model.equalsIgnoreCase("Lenovo P70") || model.equalsIgnoreCase("Lenovo S860e")
				|| model.equalsIgnoreCase("Lenovo S930") || model.equalsIgnoreCase("Lenovo Z2")
				|| model.equalsIgnoreCase("LG-F160K") || model.equalsIgnoreCase("LG-F200L")
				|| model.equalsIgnoreCase("LG-F240L") || model.equalsIgnoreCase("LG-LS840")
				|| model.equalsIgnoreCase("LG-MS840") || model.equalsIgnoreCase("LG-P990")
				|| model.equalsIgnoreCase("LG-P999") || model.equalsIgnoreCase("LNV-Lenovo A380e")
				|| model.equalsIgnoreCase("LNV-Lenovo A505e") || model.equalsIgnoreCase("MT620")
				|| model.equalsIgnoreCase("N5207") || model.equalsIgnoreCase("NX505J")
				|| model.equalsIgnoreCase("R819T") || model.equalsIgnoreCase("S36h")
				|| model.equalsIgnoreCase("S39h") || model.equalsIgnoreCase("SCH-P709")
				|| model.equalsIgnoreCase("SCH-P729") || model.equalsIgnoreCase("SCH-R680")
				|| model.equalsIgnoreCase("SGH-T769") || model.equalsIgnoreCase("SM-A700FD")
				|| model.equalsIgnoreCase("TC55") || model.equalsIgnoreCase("TCL P308L")
				|| model.equalsIgnoreCase("vivo S3") || model.equalsIgnoreCase("vivo V2")
				|| model.equalsIgnoreCase("vivo X510t") || model.equalsIgnoreCase("vivo X5V")
				|| model.equalsIgnoreCase("vivo Y1") || model.equalsIgnoreCase("vivo Y27")
				|| model.equalsIgnoreCase("vivo Y29L") || model.equalsIgnoreCase("VS840 4G")
				|| model.equalsIgnoreCase("VS920 4G") || model.equalsIgnoreCase("VS930 4G")
				|| model.equalsIgnoreCase("X909T") || model.equalsIgnoreCase("XT390")
				|| model.equalsIgnoreCase("XT702") || model.equalsIgnoreCase("XM50t")
				|| model.equalsIgnoreCase("YUSUN--W 800") || model.equalsIgnoreCase("ZTE Grand S")
				|| model.equalsIgnoreCase("ZTE Q505T") || model.equalsIgnoreCase("ZTE Q802T")
				|| model.equalsIgnoreCase("ZTE U817") || model.equalsIgnoreCase("ZTE V988")
				|| model.equalsIgnoreCase("ZTE-T U830") || model.equalsIgnoreCase("ZTE-T U880")
				|| model.equalsIgnoreCase("NX508J") || model.equalsIgnoreCase("SM-E7000")
				|| model.equalsIgnoreCase("SM-G3556D") || model.equalsIgnoreCase("V.35")
				|| model.equalsIgnoreCase("MX5") || model.equalsIgnoreCase("X600")
				|| model.equalsIgnoreCase("Lenovo X2Pt5") || model.equalsIgnoreCase("M5")
				|| model.equalsIgnoreCase("C800") || model.equalsIgnoreCase("vivo Y927")
				|| model.equalsIgnoreCase("XT1008") || model.equalsIgnoreCase("ASUS_Z00AD")
				|| model.equalsIgnoreCase("HUAWEI G630-U00") || model.equalsIgnoreCase("M463C")
				|| model.equalsIgnoreCase("YUSUN LA2-W") || model.equalsIgnoreCase("SM-N916S")
				|| model.equalsIgnoreCase("HTC M8Sw") || model.equalsIgnoreCase("HTC M9pw")
				|| model.equalsIgnoreCase("YQ601") || model.equalsIgnoreCase("XT1095")
				|| model.equalsIgnoreCase("D2004") || model.equalsIgnoreCase("X800+")
				|| model.equalsIgnoreCase("vivo Y613F") || model.equalsIgnoreCase("HTC E9pw")
				|| model.equalsIgnoreCase("SCL-AL00") || model.equalsIgnoreCase("A51")
				|| model.equalsIgnoreCase("Lenovo Z90-7") || model.equalsIgnoreCase("8676-A01")
				|| model.equalsIgnoreCase("G620S-UL00") || model.equalsIgnoreCase("8681-M02")
				|| model.equalsIgnoreCase("m2") || model.equalsIgnoreCase("A31c")
				|| model.equalsIgnoreCase("X1 7.0") || model.equalsIgnoreCase("ZTE Q806T")
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon"))
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn"))
				|| model.equalsIgnoreCase("HM NOTE 1S") || model.equalsIgnoreCase("vivo Y33")
				|| model.equalsIgnoreCase("HUAWEI SC-UL10") || model.equalsIgnoreCase("Letv X500")
				|| model.equalsIgnoreCase("m1 metal") || model.equalsIgnoreCase("X900")
				|| model.equalsIgnoreCase("LG-H950") || model.equalsIgnoreCase("SM-A9000")
				|| model.equalsIgnoreCase("SAMSUNG-SGH-I547") || model.equalsIgnoreCase("1501_M02")
				|| model.equalsIgnoreCase("HTC Desire 530") || model.equalsIgnoreCase("HUAWEI TAG-AL00")
				|| model.equalsIgnoreCase("NX529J") || model.equalsIgnoreCase("LG-H860")
				|| model.equalsIgnoreCase("m3") || model.equalsIgnoreCase("IM-A840S")
				|| model.equalsIgnoreCase("ZUK Z2131") || model.equalsIgnoreCase("ONEPLUS A3000")
				|| model.equalsIgnoreCase("HTC M10u") || model.equalsIgnoreCase("MX6")
				|| model.equalsIgnoreCase("M1 E") || model.equalsIgnoreCase("Le X820")
				|| model.equalsIgnoreCase("LG-F600L") || model.equalsIgnoreCase("SM-J110M")
				|| model.equalsIgnoreCase("Redmi Pro") || model.equalsIgnoreCase("MI MAX")
				|| model.equalsIgnoreCase("Redmi Note 4") || model.equalsIgnoreCase("SM-T713")
				|| model.equalsIgnoreCase("PRO 6s") || model.equalsIgnoreCase("Pixel XL")
				|| model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("DX686")
				|| model.equalsIgnoreCase("LF5017") || model.equalsIgnoreCase("LG-F160S")
				|| model.equalsIgnoreCase("LG-SU660") || model.equalsIgnoreCase("IM-A850S")
				|| model.equalsIgnoreCase("IM-A870S") || model.equalsIgnoreCase("SHV-E120S")
				|| model.equalsIgnoreCase("SHV-E170S") || model.equalsIgnoreCase("SM-A700S")
				|| model.equalsIgnoreCase("TG-L900S") || model.equalsIgnoreCase("LG-F240S")
				|| model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S")
				|| model.equalsIgnoreCase("LGM-K121S") || model.equalsIgnoreCase("SHV-E140S")
				|| model.equalsIgnoreCase("TG-L800S") || model.equalsIgnoreCase("LG-F510S")
				|| model.equalsIgnoreCase("IM-A900S") || model.equalsIgnoreCase("SM-A710S")
				|| model.equalsIgnoreCase("IM-A760S") || model.equalsIgnoreCase("SM-J500N0")
				|| isXperiaZ1Family(model, manufacturer) || isXperiaZ2Family(model, manufacturer)
				|| isXperiaZUltraFamily(model, manufacturer));

		if (narrowFrame) {
			return 2000;
		}

		boolean wideFrame = (model.equalsIgnoreCase("2013022") || model.equalsIgnoreCase("2013023")
				|| model.equalsIgnoreCase("2014011") || model.equalsIgnoreCase("7260A")
				|| model.equalsIgnoreCase("A690") || model.equalsIgnoreCase("A720")
				|| model.equalsIgnoreCase("along82_tb_jb5") || model.equalsIgnoreCase("AMOI A920W")
				|| model.equalsIgnoreCase("AMOI N890") || model.equalsIgnoreCase("Andi4.5P_IPS_Glitter")
				|| model.equalsIgnoreCase("ADR6400L") || model.equalsIgnoreCase("ASUS_X002")
				|| model.equalsIgnoreCase("AUX V950") || model.equalsIgnoreCase("BIRD A11C")
				|| model.equalsIgnoreCase("C605") || model.equalsIgnoreCase("C771")
				|| model.equalsIgnoreCase("Coolpad 7235") || model.equalsIgnoreCase("Coolpad 7290")
				|| model.equalsIgnoreCase("Coolpad 7295C") || model.equalsIgnoreCase("Coolpad 7296")
				|| model.equalsIgnoreCase("Coolpad 7298A") || model.equalsIgnoreCase("Coolpad 8297")
				|| model.equalsIgnoreCase("Coolpad 8297W") || model.equalsIgnoreCase("Coolpad 8670")
				|| model.equalsIgnoreCase("Coolpad 8675") || model.equalsIgnoreCase("Coolpad 8690")
				|| model.equalsIgnoreCase("Coolpad 9080W") || model.equalsIgnoreCase("Coolpad 9976A")
				|| model.equalsIgnoreCase("Coolpad8295M") || model.equalsIgnoreCase("DOOV C1")
				|| model.equalsIgnoreCase("DOOV D360") || model.equalsIgnoreCase("DOOV D500")
				|| model.equalsIgnoreCase("DOOV S1") || model.equalsIgnoreCase("DOOV S2L")
				|| model.equalsIgnoreCase("DOOV_D50") || model.equalsIgnoreCase("E2053")
				|| model.equalsIgnoreCase("F-05D") || model.equalsIgnoreCase("GN137")
				|| model.equalsIgnoreCase("GN151") || model.equalsIgnoreCase("GN180")
				|| model.equalsIgnoreCase("GN305") || model.equalsIgnoreCase("GN700W")
				|| model.equalsIgnoreCase("GN705T") || model.equalsIgnoreCase("GN708T")
				|| model.equalsIgnoreCase("GN800") || model.equalsIgnoreCase("GN9000")
				|| model.equalsIgnoreCase("GT-I9082") || model.equalsIgnoreCase("GT-I9082i")
				|| model.equalsIgnoreCase("GT-I9128") || model.equalsIgnoreCase("GT-N7005")
				|| model.equalsIgnoreCase("GT-S5360") || model.equalsIgnoreCase("GT-S5360B")
				|| model.equalsIgnoreCase("GT-S6810L") || model.equalsIgnoreCase("GT-S7278")
				|| model.equalsIgnoreCase("GT-S7562") || model.equalsIgnoreCase("GT-S7562i")
				|| model.equalsIgnoreCase("H30-T00") || model.equalsIgnoreCase("H30-U10")
				|| model.equalsIgnoreCase("Hasee_H45_T2") || model.equalsIgnoreCase("HM NOTE 1TD")
				|| model.equalsIgnoreCase("HS-T950") || model.equalsIgnoreCase("HS-T959")
				|| model.equalsIgnoreCase("HS-U970") || model.equalsIgnoreCase("HTC 802d")
				|| model.equalsIgnoreCase("HTC D516t") || model.equalsIgnoreCase("HTC One X+")
				|| model.equalsIgnoreCase("HTC S720t") || model.equalsIgnoreCase("HUAWEI G610-T00")
				|| model.equalsIgnoreCase("HUAWEI G610-U00") || model.equalsIgnoreCase("HUAWEI G700-T00")
				|| model.equalsIgnoreCase("HUAWEI G750-T00") || model.equalsIgnoreCase("HUAWEI G750-T01")
				|| model.equalsIgnoreCase("HUAWEI G750-T20") || model.equalsIgnoreCase("HUAWEI MT1-U06")
				|| model.equalsIgnoreCase("HUAWEI P6-C00") || model.equalsIgnoreCase("HUAWEI T8951")
				|| model.equalsIgnoreCase("HUAWEI Y320-U01") || model.equalsIgnoreCase("HUAWEI Y320-U151")
				|| model.equalsIgnoreCase("HUAWEI Y325-T00") || model.equalsIgnoreCase("HUAWEI Y511-T00")
				|| model.equalsIgnoreCase("HUAWEI Y516-T00") || model.equalsIgnoreCase("HUAWEI-M835")
				|| model.equalsIgnoreCase("Hyundai H6") || model.equalsIgnoreCase("IQ445")
				|| model.equalsIgnoreCase("Jiayu G2") || model.equalsIgnoreCase("JY_G2F")
				|| model.equalsIgnoreCase("K-Touch U81t") || model.equalsIgnoreCase("K-Touch U9")
				|| model.equalsIgnoreCase("K-Touch W619") || model.equalsIgnoreCase("Lenovo K910")
				|| model.equalsIgnoreCase("LA2-T") || model.equalsIgnoreCase("Lenovo A308t")
				|| model.equalsIgnoreCase("Lenovo A316i") || model.equalsIgnoreCase("Lenovo A320t")
				|| model.equalsIgnoreCase("Lenovo A360") || model.equalsIgnoreCase("Lenovo A360t")
				|| model.equalsIgnoreCase("Lenovo A5800-D") || model.equalsIgnoreCase("Lenovo A590")
				|| model.equalsIgnoreCase("Lenovo A628t") || model.equalsIgnoreCase("Lenovo A630t")
				|| model.equalsIgnoreCase("Lenovo A656") || model.equalsIgnoreCase("Lenovo A660")
				|| model.equalsIgnoreCase("Lenovo A670t") || model.equalsIgnoreCase("Lenovo A680")
				|| model.equalsIgnoreCase("Lenovo A690") || model.equalsIgnoreCase("Lenovo A708t")
				|| model.equalsIgnoreCase("Lenovo A750") || model.equalsIgnoreCase("Lenovo A766")
				|| model.equalsIgnoreCase("Lenovo A789") || model.equalsIgnoreCase("Lenovo A798T")
				|| model.equalsIgnoreCase("Lenovo A800") || model.equalsIgnoreCase("Lenovo A820t")
				|| model.equalsIgnoreCase("Lenovo A830") || model.equalsIgnoreCase("Lenovo A850")
				|| model.equalsIgnoreCase("Lenovo A850+") || model.equalsIgnoreCase("Lenovo A880")
				|| model.equalsIgnoreCase("Lenovo A889") || model.equalsIgnoreCase("Lenovo B6000")
				|| model.equalsIgnoreCase("Lenovo B6000-H") || model.equalsIgnoreCase("Lenovo P700")
				|| model.equalsIgnoreCase("Lenovo P700i") || model.equalsIgnoreCase("Lenovo P770")
				|| model.equalsIgnoreCase("Lenovo P780") || model.equalsIgnoreCase("Lenovo S660")
				|| model.equalsIgnoreCase("Lenovo S720") || model.equalsIgnoreCase("Lenovo S820")
				|| model.equalsIgnoreCase("Lenovo S850t") || model.equalsIgnoreCase("Lenovo S880")
				|| model.equalsIgnoreCase("Lenovo S880i") || model.equalsIgnoreCase("Lenovo S890")
				|| model.equalsIgnoreCase("Lenovo S898t") || model.equalsIgnoreCase("Lenovo S898t+")
				|| model.equalsIgnoreCase("Lenovo S920") || model.equalsIgnoreCase("Lenovo S938t")
				|| model.equalsIgnoreCase("Lenovo S939") || model.equalsIgnoreCase("Lenovo S968t")
				|| model.equalsIgnoreCase("LG-D802") || model.equalsIgnoreCase("LG-E739")
				|| model.equalsIgnoreCase("LG-LS970") || model.equalsIgnoreCase("LG-P970")
				|| model.equalsIgnoreCase("LT22i") || model.equalsIgnoreCase("M1")
				|| model.equalsIgnoreCase("m1 note") || model.equalsIgnoreCase("MAX X7")
				|| model.equalsIgnoreCase("MediaPad X1 7.0") || model.equalsIgnoreCase("MI 2")
				|| model.equalsIgnoreCase("MI 2S") || model.equalsIgnoreCase("MI 2SC")
				|| model.equalsIgnoreCase("MI 3") || model.equalsIgnoreCase("MI-One Plus")
				|| model.equalsIgnoreCase("MI2SC") || model.equalsIgnoreCase("MR6012H1C2W1")
				|| model.equalsIgnoreCase("Mswipe") || model.equalsIgnoreCase("MT27i")
				|| model.equalsIgnoreCase("MX4") || model.equalsIgnoreCase("MyPhone Rio Craze 3G")
				|| model.equalsIgnoreCase("N5117") || model.equalsIgnoreCase("Nexus One")
				|| model.equalsIgnoreCase("Philips W8355") || model.equalsIgnoreCase("Prof700")
				|| model.equalsIgnoreCase("R2017") || model.equalsIgnoreCase("R801")
				|| model.equalsIgnoreCase("R811") || model.equalsIgnoreCase("R817")
				|| model.equalsIgnoreCase("R813T") || model.equalsIgnoreCase("R821T")
				|| model.equalsIgnoreCase("R823T") || model.equalsIgnoreCase("R827T")
				|| model.equalsIgnoreCase("R829T") || model.equalsIgnoreCase("R831S")
				|| model.equalsIgnoreCase("R833T") || model.equalsIgnoreCase("R850")
				|| model.equalsIgnoreCase("RAINBOW_T") || model.equalsIgnoreCase("SAMSUNG-SGH-I717")
				|| model.equalsIgnoreCase("SCH-I200") || model.equalsIgnoreCase("SCH-I739")
				|| model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("T1")
				|| model.equalsIgnoreCase("T8620") || model.equalsIgnoreCase("T8951")
				|| model.equalsIgnoreCase("T9") || model.equalsIgnoreCase("TCL M2M")
				|| model.equalsIgnoreCase("TCL J720") || model.equalsIgnoreCase("TCL P301M")
				|| model.equalsIgnoreCase("TCL P728M") || model.equalsIgnoreCase("TCL S700")
				|| model.equalsIgnoreCase("TCL S720T") || model.equalsIgnoreCase("TCL S950")
				|| model.equalsIgnoreCase("TCL S960") || model.equalsIgnoreCase("TD009")
				|| model.equalsIgnoreCase("TOOKY T1982") || model.equalsIgnoreCase("TOOKY T85")
				|| model.equalsIgnoreCase("U701") || model.equalsIgnoreCase("U701T")
				|| model.equalsIgnoreCase("U705T") || model.equalsIgnoreCase("U707T")
				|| model.equalsIgnoreCase("U8836D") || model.equalsIgnoreCase("UMI_X1")
				|| model.equalsIgnoreCase("V185") || model.equalsIgnoreCase("V188")
				|| model.equalsIgnoreCase("V62A") || model.equalsIgnoreCase("vivo E3")
				|| model.equalsIgnoreCase("vivo S11t") || model.equalsIgnoreCase("vivo S7")
				|| model.equalsIgnoreCase("vivo S7i(t)") || model.equalsIgnoreCase("vivo S7t")
				|| model.equalsIgnoreCase("vivo S9") || model.equalsIgnoreCase("vivo X1")
				|| model.equalsIgnoreCase("vivo X5L") || model.equalsIgnoreCase("vivo X5pro D")
				|| model.equalsIgnoreCase("vivo X5S L") || model.equalsIgnoreCase("vivo Y13")
				|| model.equalsIgnoreCase("vivo Y15T") || model.equalsIgnoreCase("vivo Y17T")
				|| model.equalsIgnoreCase("vivo Y20T") || model.equalsIgnoreCase("vivo Y22")
				|| model.equalsIgnoreCase("vivo Y3t") || model.equalsIgnoreCase("W960")
				|| model.equalsIgnoreCase("W970") || model.equalsIgnoreCase("XT800")
				|| model.equalsIgnoreCase("Y3t") || model.equalsIgnoreCase("Y511-U00")
				|| model.equalsIgnoreCase("ZTE G717C") || model.equalsIgnoreCase("ZTE M901C")
				|| model.equalsIgnoreCase("ZTE N5S") || model.equalsIgnoreCase("ZTE N881F")
				|| model.equalsIgnoreCase("ZTE Q201T") || model.equalsIgnoreCase("ZTE Q501T")
				|| model.equalsIgnoreCase("ZTE Q501U") || model.equalsIgnoreCase("ZTE Q503U")
				|| model.equalsIgnoreCase("ZTE Q705U") || model.equalsIgnoreCase("ZTE U5S")
				|| model.equalsIgnoreCase("ZTE U795") || model.equalsIgnoreCase("ZTE U807")
				|| model.equalsIgnoreCase("ZTE U818") || model.equalsIgnoreCase("ZTE U879")
				|| model.equalsIgnoreCase("ZTE U880F1") || model.equalsIgnoreCase("ZTE U960E")
				|| model.equalsIgnoreCase("ZTE U960s3") || model.equalsIgnoreCase("ZTE U968")
				|| model.equalsIgnoreCase("ZTE V967S") || model.equalsIgnoreCase("ZTE-U969")
				|| model.equalsIgnoreCase("M571C") || model.equalsIgnoreCase("SM-J7008")
				|| model.equalsIgnoreCase("Lenovo A318t") || model.equalsIgnoreCase("vivo X3S W")
				|| model.equalsIgnoreCase("L823") || model.equalsIgnoreCase("vivo Y923")
				|| model.equalsIgnoreCase("LG-D331") || model.equalsIgnoreCase("PMID705GTV")
				|| model.equalsIgnoreCase("LG-D680") || model.equalsIgnoreCase("DOOV D800")
				|| model.equalsIgnoreCase("E2104") || model.equalsIgnoreCase("HTC E9t")
				|| model.equalsIgnoreCase("M578C") || model.equalsIgnoreCase("ZTE V815W")
				|| model.equalsIgnoreCase("X-pad SHINE 8.1 3G (revision 2)") || model.equalsIgnoreCase("Nexus 6P")
				|| model.equalsIgnoreCase("HUAWEI TIT-AL00") || model.equalsIgnoreCase("vivo X6D")
				|| model.equalsIgnoreCase("HUAWEI TIT-TL00") || model.equalsIgnoreCase("ASUS_Z007")
				|| model.equalsIgnoreCase("Lenovo A2010-a") || model.equalsIgnoreCase("Lenovo TAB 2 A10-70F")
				|| model.equalsIgnoreCase("SHV-E160S") || model.equalsIgnoreCase("SHV-E110S"));

		if (wideFrame) {
			return 4000;
		}

		// These families take 4000 only if no earlier list matched them.
		if (isGalaxyS3Family(model, manufacturer) || isGalaxyTab10Family(model, manufacturer)
				|| isGalaxyTab2SmallFamily(model, manufacturer) || isGalaxyNote3Family(model, manufacturer)
				|| isGalaxyNote4Family(model, manufacturer) || isGalaxyS6EdgeFamily(model, manufacturer)) {
			return 4000;
		}

		// alternateRate also lowers the fallback rate in getSampleRate; here it turns the 7350
		// fallback into 2000.
		if (alternateRate) {
			return 2000;
		}

		return 7350;
	}

	/**
	 * Both lists return true, so splitting them makes no difference to the result. The value seeds
	 * legacyTiming, which selects the upper half of the headerMode table.
	 */
	private static boolean needsLegacyTiming(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return false;
		}

		if (model.equalsIgnoreCase("Coolpad 8076D") || model.equalsIgnoreCase("DROID Pro")
				|| model.equalsIgnoreCase("DROID RAZR HD") || model.equalsIgnoreCase("DROID X2")
				|| model.equalsIgnoreCase("droid2") || model.equalsIgnoreCase("DROIDX")
				|| model.equalsIgnoreCase("GT-I9050") || model.equalsIgnoreCase("GT-I9200")
				|| model.equalsIgnoreCase("HTC T329t") || model.equalsIgnoreCase("HTC T528w")
				|| model.equalsIgnoreCase("LG-F200L") || model.equalsIgnoreCase("LG-P920")
				|| model.equalsIgnoreCase("MB525") || model.equalsIgnoreCase("MB612")
				|| model.equalsIgnoreCase("MB855") || model.equalsIgnoreCase("mb860")
				|| model.equalsIgnoreCase("ME525+") || model.equalsIgnoreCase("ME600")
				|| model.equalsIgnoreCase("ME722") || model.equalsIgnoreCase("MI 2SC")
				|| model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("Motorola Electrify")
				|| model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("MT680")
				|| model.equalsIgnoreCase("MT870") || model.equalsIgnoreCase("Q10")
				|| model.equalsIgnoreCase("SGH-T769") || model.equalsIgnoreCase("ST25i")
				|| model.equalsIgnoreCase("X909T") || model.equalsIgnoreCase("XT1058")
				|| model.equalsIgnoreCase("XT1092") || model.equalsIgnoreCase("XT702")
				|| model.equalsIgnoreCase("XT800") || model.equalsIgnoreCase("XT882")
				|| model.equalsIgnoreCase("ZTE Grand S") || model.equalsIgnoreCase("ZTE U880F1")
				|| model.equalsIgnoreCase("ZTE V988")) {
			return true;
		}

		if (model.equalsIgnoreCase("A51") || model.equalsIgnoreCase("Lenovo Z90-7")
				|| model.equalsIgnoreCase("A31c") || model.equalsIgnoreCase("LG-H950")
				|| model.equalsIgnoreCase("ZUK Z2131")) {
			return true;
		}

		return false;
	}

	/**
	 * Only DiffNew4K or NORMAL come from here; DiffNew2K is reached only through runCalibration or
	 * restoreSettings.
	 */
	private static SwipeDecoder.FilterType getEncodingMode(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return SwipeDecoder.FilterType.NORMAL;
		}

		boolean flag = (model.equalsIgnoreCase("along82_tb_jb5") || model.equalsIgnoreCase("LT22i")
				|| model.equalsIgnoreCase("MT27i") || model.equalsIgnoreCase("ST25i")
				|| model.equalsIgnoreCase("E2104"));

		if (flag) {
			return SwipeDecoder.FilterType.DiffNew4K;
		} else {
			return SwipeDecoder.FilterType.NORMAL;
		}
	}

	/**
	 * Returns 0x22, 0x2e, 0x20 or 0, testing the lists in that order.
	 */
	private static int getEncodingFlag(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return 0;
		}

		boolean flag = (model.equalsIgnoreCase("GHONG W100") || model.equalsIgnoreCase("GT-I8268")
				|| model.equalsIgnoreCase("GT-I9050") || model.equalsIgnoreCase("GT-I9168I")
				|| model.equalsIgnoreCase("GT-S6102") || model.equalsIgnoreCase("HUAWEI T8300")
				|| model.equalsIgnoreCase("Lenovo A366t") || model.equalsIgnoreCase("LNV-Lenovo A380e")
				|| model.equalsIgnoreCase("MT620") || model.equalsIgnoreCase("SCH-R680")
				|| model.equalsIgnoreCase("vivo X510t") || model.equalsIgnoreCase("VS930 4G")
				|| model.equalsIgnoreCase("XT390") || model.equalsIgnoreCase("Lenovo X2Pt5")
				|| model.equalsIgnoreCase("M5") || model.equalsIgnoreCase("C800")
				|| model.equalsIgnoreCase("vivo Y927") || model.equalsIgnoreCase("ASUS_Z00AD")
				|| model.equalsIgnoreCase("HUAWEI G630-U00") || model.equalsIgnoreCase("M463C")
				|| model.equalsIgnoreCase("SM-N916S") || model.equalsIgnoreCase("HTC M8Sw")
				|| model.equalsIgnoreCase("HTC M9pw") || model.equalsIgnoreCase("YQ601")
				|| model.equalsIgnoreCase("D2004") || model.equalsIgnoreCase("X800+")
				|| model.equalsIgnoreCase("vivo Y613F") || model.equalsIgnoreCase("HTC E9pw")
				|| model.equalsIgnoreCase("SCL-AL00") || model.equalsIgnoreCase("A51")
				|| model.equalsIgnoreCase("Lenovo Z90-7") || model.equalsIgnoreCase("8676-A01")
				|| model.equalsIgnoreCase("G620S-UL00") || model.equalsIgnoreCase("8681-M02")
				|| model.equalsIgnoreCase("m2") || model.equalsIgnoreCase("A31c")
				|| model.equalsIgnoreCase("X1 7.0") || model.equalsIgnoreCase("ZTE Q806T")
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon"))
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn"))
				|| model.equalsIgnoreCase("HM NOTE 1S") || model.equalsIgnoreCase("vivo Y33")
				|| model.equalsIgnoreCase("HUAWEI SC-UL10") || model.equalsIgnoreCase("Letv X500")
				|| model.equalsIgnoreCase("m1 metal") || model.equalsIgnoreCase("X900")
				|| model.equalsIgnoreCase("LG-H950") || model.equalsIgnoreCase("SM-A9000")
				|| model.equalsIgnoreCase("SAMSUNG-SGH-I547") || model.equalsIgnoreCase("1501_M02")
				|| model.equalsIgnoreCase("HTC Desire 530") || model.equalsIgnoreCase("HUAWEI TAG-AL00")
				|| model.equalsIgnoreCase("NX529J") || model.equalsIgnoreCase("LG-H860")
				|| model.equalsIgnoreCase("m3") || model.equalsIgnoreCase("IM-A840S")
				|| model.equalsIgnoreCase("ZUK Z2131") || model.equalsIgnoreCase("ONEPLUS A3000")
				|| model.equalsIgnoreCase("HTC M10u") || model.equalsIgnoreCase("MX6")
				|| model.equalsIgnoreCase("M1 E") || model.equalsIgnoreCase("Le X820")
				|| model.equalsIgnoreCase("LG-F600L") || model.equalsIgnoreCase("SM-J110M")
				|| model.equalsIgnoreCase("Redmi Pro") || model.equalsIgnoreCase("MI MAX")
				|| model.equalsIgnoreCase("Redmi Note 4") || model.equalsIgnoreCase("SM-T713")
				|| model.equalsIgnoreCase("PRO 6s") || model.equalsIgnoreCase("Pixel XL")
				|| model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("DX686")
				|| model.equalsIgnoreCase("LF5017") || model.equalsIgnoreCase("LG-F160S")
				|| model.equalsIgnoreCase("LG-SU660") || model.equalsIgnoreCase("IM-A850S")
				|| model.equalsIgnoreCase("IM-A870S") || model.equalsIgnoreCase("SHV-E120S")
				|| model.equalsIgnoreCase("SHV-E170S") || model.equalsIgnoreCase("SM-A700S")
				|| model.equalsIgnoreCase("TG-L900S") || model.equalsIgnoreCase("LG-F240S")
				|| model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S")
				|| model.equalsIgnoreCase("LGM-K121S") || model.equalsIgnoreCase("SHV-E140S")
				|| model.equalsIgnoreCase("TG-L800S") || model.equalsIgnoreCase("LG-F510S")
				|| model.equalsIgnoreCase("IM-A900S") || model.equalsIgnoreCase("SM-A710S")
				|| model.equalsIgnoreCase("IM-A760S") || model.equalsIgnoreCase("SM-J500N0")
				|| model.equalsIgnoreCase("V.35") || isXperiaZ1Family(model, manufacturer)
				|| isXperiaZUltraFamily(model, manufacturer));

		// First match wins; a model in this list returns 0x22 even if it appears in a later one.
		if (flag) {
			return 0x22;
		}

		if (model.equalsIgnoreCase("YUSUN LA2-W")) {
			return 0x2e;
		}

		if (model.equalsIgnoreCase("MX5") || model.equalsIgnoreCase("X600") || model.equalsIgnoreCase("XT1008")
				|| model.equalsIgnoreCase("XT1095")) {
			return 0x20;
		} else {
			return 0;
		}
	}

	/**
	 * 1 and 6 are the two entries of frameSizes, the candidates the detection loop writes into
	 * variantIndex.
	 */
	private static int getVariantIndex(String model, String manufacturer) {
		if (useDefaultsOnly) {
			return 1;
		}

		// Listed models and families get variant 1; every other model gets 6.
		boolean flag = !(model.equalsIgnoreCase("2013023") || model.equalsIgnoreCase("2014011")
				|| model.equalsIgnoreCase("2014811") || model.equalsIgnoreCase("2014812")
				|| model.equalsIgnoreCase("2014813") || model.equalsIgnoreCase("2014817")
				|| model.equalsIgnoreCase("3005") || model.equalsIgnoreCase("35G")
				|| model.equalsIgnoreCase("ADR6410LVW") || model.equalsIgnoreCase("AMOI N890")
				|| model.equalsIgnoreCase("AUX V950") || model.equalsIgnoreCase("C8817D")
				|| model.equalsIgnoreCase("Che1-CL10") || model.equalsIgnoreCase("Che1-CL20")
				|| model.equalsIgnoreCase("Coolpad 5892") || model.equalsIgnoreCase("Coolpad 5952")
				|| model.equalsIgnoreCase("Coolpad 7295C") || model.equalsIgnoreCase("Coolpad 7296")
				|| model.equalsIgnoreCase("Coolpad 7298A") || model.equalsIgnoreCase("Coolpad 7620L")
				|| model.equalsIgnoreCase("Coolpad 8297") || model.equalsIgnoreCase("Coolpad 8297W")
				|| model.equalsIgnoreCase("Coolpad 8670") || model.equalsIgnoreCase("Coolpad 8675")
				|| model.equalsIgnoreCase("Coolpad 8690") || model.equalsIgnoreCase("Coolpad 9976A")
				|| model.equalsIgnoreCase("Coolpad8295M") || model.equalsIgnoreCase("Coolpad8720Q")
				|| model.equalsIgnoreCase("DOOV C1") || model.equalsIgnoreCase("DOOV D500")
				|| model.equalsIgnoreCase("DOOV S1") || model.equalsIgnoreCase("DOOV S2L")
				|| model.equalsIgnoreCase("DROID X2") || model.equalsIgnoreCase("E2053")
				|| model.equalsIgnoreCase("G17") || model.equalsIgnoreCase("G621-TL00M")
				|| model.equalsIgnoreCase("G630-U20") || model.equalsIgnoreCase("GHONG W100")
				|| model.equalsIgnoreCase("GN137") || model.equalsIgnoreCase("GN151")
				|| model.equalsIgnoreCase("GN705T") || model.equalsIgnoreCase("GN9000")
				|| model.equalsIgnoreCase("GT-I9050") || model.equalsIgnoreCase("GT-I9128")
				|| model.equalsIgnoreCase("GT-I9200") || model.equalsIgnoreCase("GT-I9220")
				|| model.equalsIgnoreCase("GT-I9300") || model.equalsIgnoreCase("GT-I9300I")
				|| model.equalsIgnoreCase("GT-I9308") || model.equalsIgnoreCase("GT-N7005")
				|| model.equalsIgnoreCase("GT-P5210") || model.equalsIgnoreCase("GT-P5220")
				|| model.equalsIgnoreCase("GT-S6810L") || model.equalsIgnoreCase("GT-S7278")
				|| model.equalsIgnoreCase("H30-C00") || model.equalsIgnoreCase("H30-T00")
				|| model.equalsIgnoreCase("H30-U10") || model.equalsIgnoreCase("Hasee_H45_T2")
				|| model.equalsIgnoreCase("HM 1SC") || model.equalsIgnoreCase("HM 1SW")
				|| model.equalsIgnoreCase("HTC 5088") || model.equalsIgnoreCase("HTC 802d")
				|| model.equalsIgnoreCase("HTC 8060") || model.equalsIgnoreCase("HTC 9060")
				|| model.equalsIgnoreCase("HTC D516t") || model.equalsIgnoreCase("HTC D610t")
				|| model.equalsIgnoreCase("HTC D816t") || model.equalsIgnoreCase("HTC D816v")
				|| model.equalsIgnoreCase("HTC D816w") || model.equalsIgnoreCase("HTC D826t")
				|| model.equalsIgnoreCase("HTC M8Sd") || model.equalsIgnoreCase("HTC M8St")
				|| model.equalsIgnoreCase("HTC M8t") || model.equalsIgnoreCase("HTC_M8x")
				|| model.equalsIgnoreCase("HTC One") || model.equalsIgnoreCase("HTC One X+")
				|| model.equalsIgnoreCase("HTC One_M8") || model.equalsIgnoreCase("HTC T329t")
				|| model.equalsIgnoreCase("HTC X920e") || model.equalsIgnoreCase("HTC6435LVW")
				|| model.equalsIgnoreCase("HUAWEI C8816") || model.equalsIgnoreCase("HUAWEI C8816D")
				|| model.equalsIgnoreCase("HUAWEI C8817E") || model.equalsIgnoreCase("HUAWEI G510-0010")
				|| model.equalsIgnoreCase("HUAWEI G610-T00") || model.equalsIgnoreCase("HUAWEI G610-U00")
				|| model.equalsIgnoreCase("HUAWEI G630-T00") || model.equalsIgnoreCase("HUAWEI G716-L070")
				|| model.equalsIgnoreCase("HUAWEI G718") || model.equalsIgnoreCase("HUAWEI G750-T20")
				|| model.equalsIgnoreCase("HUAWEI P6-C00") || model.equalsIgnoreCase("HUAWEI SC-CL00")
				|| model.equalsIgnoreCase("HUAWEI U8661") || model.equalsIgnoreCase("HUAWEI U9200")
				|| model.equalsIgnoreCase("HUAWEI Y320-U01") || model.equalsIgnoreCase("HUAWEI Y320-U151")
				|| model.equalsIgnoreCase("HUAWEI Y325-T00") || model.equalsIgnoreCase("HUAWEI Y511-T00")
				|| model.equalsIgnoreCase("HUAWEI Y516-T00") || model.equalsIgnoreCase("HUAWEI Y560-L01")
				|| model.equalsIgnoreCase("HS-T959") || model.equalsIgnoreCase("HS-U970")
				|| model.equalsIgnoreCase("HS-X8T") || model.equalsIgnoreCase("JY_G2F")
				|| model.equalsIgnoreCase("K-Touch Tou ch 1") || model.equalsIgnoreCase("K-Touch Tou ch 2")
				|| model.equalsIgnoreCase("K-Touch Tou ch3") || model.equalsIgnoreCase("K-Touch W619")
				|| model.equalsIgnoreCase("K-Touch W95") || model.equalsIgnoreCase("Lenovo K910")
				|| model.equalsIgnoreCase("KR-CONOR E188") || model.equalsIgnoreCase("LA2-T")
				|| model.equalsIgnoreCase("Lenovo A278t") || model.equalsIgnoreCase("Lenovo A308t")
				|| model.equalsIgnoreCase("Lenovo A316i") || model.equalsIgnoreCase("Lenovo A320t")
				|| model.equalsIgnoreCase("Lenovo A360t")
				|| model.equalsIgnoreCase("Lenovo A366t") || model.equalsIgnoreCase("Lenovo A500")
				|| model.equalsIgnoreCase("Lenovo A560") || model.equalsIgnoreCase("Lenovo A5800-D")
				|| model.equalsIgnoreCase("Lenovo A628t") || model.equalsIgnoreCase("Lenovo A65")
				|| model.equalsIgnoreCase("Lenovo A670t") || model.equalsIgnoreCase("Lenovo A708t")
				|| model.equalsIgnoreCase("Lenovo A765e") || model.equalsIgnoreCase("Lenovo A766")
				|| model.equalsIgnoreCase("Lenovo A788t") || model.equalsIgnoreCase("Lenovo A820t")
				|| model.equalsIgnoreCase("Lenovo A828t") || model.equalsIgnoreCase("Lenovo A830")
				|| model.equalsIgnoreCase("Lenovo A850+") || model.equalsIgnoreCase("Lenovo A880")
				|| model.equalsIgnoreCase("Lenovo A889") || model.equalsIgnoreCase("Lenovo B6000")
				|| model.equalsIgnoreCase("Lenovo B6000-H") || model.equalsIgnoreCase("Lenovo K30-T")
				|| model.equalsIgnoreCase("Lenovo K920") || model.equalsIgnoreCase("Lenovo P70")
				|| model.equalsIgnoreCase("Lenovo P700") || model.equalsIgnoreCase("Lenovo S660")
				|| model.equalsIgnoreCase("Lenovo S820") || model.equalsIgnoreCase("Lenovo S860e")
				|| model.equalsIgnoreCase("Lenovo S898t+") || model.equalsIgnoreCase("Lenovo S930")
				|| model.equalsIgnoreCase("Lenovo S938t") || model.equalsIgnoreCase("Lenovo S939")
				|| model.equalsIgnoreCase("Lenovo S968t") || model.equalsIgnoreCase("Lenovo Z2")
				|| model.equalsIgnoreCase("LG-D802") || model.equalsIgnoreCase("LG-E970")
				|| model.equalsIgnoreCase("LG-E975") || model.equalsIgnoreCase("LG-F160K")
				|| model.equalsIgnoreCase("LG-F200L") || model.equalsIgnoreCase("LG-H959")
				|| model.equalsIgnoreCase("LG-P990") || model.equalsIgnoreCase("LNV-Lenovo A380e")
				|| model.equalsIgnoreCase("LNV-Lenovo A780e") || model.equalsIgnoreCase("LT26i")
				|| model.equalsIgnoreCase("LT28at") || model.equalsIgnoreCase("LT30at")
				|| model.equalsIgnoreCase("M1") || model.equalsIgnoreCase("m1 note")
				|| model.equalsIgnoreCase("MB855") || model.equalsIgnoreCase("MediaPad 10 LINK")
				|| model.equalsIgnoreCase("MediaPad X1 7.0") || model.equalsIgnoreCase("MI 2SC")
				|| model.equalsIgnoreCase("MI 4LTE") || model.equalsIgnoreCase("MI 4W")
				|| model.equalsIgnoreCase("MT27i") || model.equalsIgnoreCase("MT620")
				|| model.equalsIgnoreCase("MyPhone Rio Craze 3G") || model.equalsIgnoreCase("N5117")
				|| model.equalsIgnoreCase("NX505J") || model.equalsIgnoreCase("R2017")
				|| model.equalsIgnoreCase("R819T") || model.equalsIgnoreCase("R827T")
				|| model.equalsIgnoreCase("R831S") || model.equalsIgnoreCase("R833T")
				|| model.equalsIgnoreCase("R850") || model.equalsIgnoreCase("S36h")
				|| model.equalsIgnoreCase("S39h") || model.equalsIgnoreCase("SCH-I415")
				|| model.equalsIgnoreCase("SCH-I739") || model.equalsIgnoreCase("SCH-I869")
				|| model.equalsIgnoreCase("SCH-i889") || model.equalsIgnoreCase("SCH-P729")
				|| model.equalsIgnoreCase("SM-A5000") || model.equalsIgnoreCase("SM-A700FD")
				|| model.equalsIgnoreCase("SM-G5108Q") || model.equalsIgnoreCase("SM-G5308W")
				|| model.equalsIgnoreCase("SM-G7508Q") || model.equalsIgnoreCase("T1")
				|| model.equalsIgnoreCase("T8620") || model.equalsIgnoreCase("TC55")
				|| model.equalsIgnoreCase("TCL J720") || model.equalsIgnoreCase("TCL P301M")
				|| model.equalsIgnoreCase("TCL P308L") || model.equalsIgnoreCase("TCL P728M")
				|| model.equalsIgnoreCase("TCL S700") || model.equalsIgnoreCase("TCL S720T")
				|| model.equalsIgnoreCase("TCL S950") || model.equalsIgnoreCase("TCL S960")
				|| model.equalsIgnoreCase("U701") || model.equalsIgnoreCase("U707T")
				|| model.equalsIgnoreCase("U8510") || model.equalsIgnoreCase("V188")
				|| model.equalsIgnoreCase("vivo E3") || model.equalsIgnoreCase("vivo S7")
				|| model.equalsIgnoreCase("vivo S9") || model.equalsIgnoreCase("vivo V2")
				|| model.equalsIgnoreCase("vivo X1") || model.equalsIgnoreCase("vivo X3L")
				|| model.equalsIgnoreCase("vivo X3V") || model.equalsIgnoreCase("vivo X5L")
				|| model.equalsIgnoreCase("vivo X5Max L") || model.equalsIgnoreCase("vivo X5pro D")
				|| model.equalsIgnoreCase("vivo X5S L") || model.equalsIgnoreCase("vivo X5V")
				|| model.equalsIgnoreCase("vivo X710L") || model.equalsIgnoreCase("vivo Y13")
				|| model.equalsIgnoreCase("vivo Y13L") || model.equalsIgnoreCase("vivo Y15T")
				|| model.equalsIgnoreCase("vivo Y20T") || model.equalsIgnoreCase("vivo Y22")
				|| model.equalsIgnoreCase("vivo Y23L") || model.equalsIgnoreCase("vivo Y27")
				|| model.equalsIgnoreCase("vivo Y29L") || model.equalsIgnoreCase("VS840 4G")
				|| model.equalsIgnoreCase("VS920 4G") || model.equalsIgnoreCase("VS930 4G")
				|| model.equalsIgnoreCase("X909T") || model.equalsIgnoreCase("XM50h")
				|| model.equalsIgnoreCase("XM50t") || model.equalsIgnoreCase("XT1032")
				|| model.equalsIgnoreCase("XT702") || model.equalsIgnoreCase("XT882")
				|| model.equalsIgnoreCase("Y3t") || model.equalsIgnoreCase("Y511-U00")
				|| model.equalsIgnoreCase("ZTE G717C") || model.equalsIgnoreCase("ZTE Grand S")
				|| model.equalsIgnoreCase("ZTE N880G") || model.equalsIgnoreCase("ZTE N881F")
				|| model.equalsIgnoreCase("ZTE N980") || model.equalsIgnoreCase("ZTE Q201T")
				|| model.equalsIgnoreCase("ZTE Q501T") || model.equalsIgnoreCase("ZTE Q501U")
				|| model.equalsIgnoreCase("ZTE Q503U") || model.equalsIgnoreCase("ZTE Q505T")
				|| model.equalsIgnoreCase("ZTE Q802T") || model.equalsIgnoreCase("ZTE U5S")
				|| model.equalsIgnoreCase("ZTE U795") || model.equalsIgnoreCase("ZTE U818")
				|| model.equalsIgnoreCase("ZTE U879") || model.equalsIgnoreCase("ZTE U960s2")
				|| model.equalsIgnoreCase("ZTE U968") || model.equalsIgnoreCase("ZTE U988S")
				|| model.equalsIgnoreCase("ZTE V967S") || model.equalsIgnoreCase("ZTE-U969")
				|| model.equalsIgnoreCase("SM-A5009") || model.equalsIgnoreCase("SM-A500M")
				|| model.equalsIgnoreCase("SM-E500M") || model.equalsIgnoreCase("MotoE2")
				|| model.equalsIgnoreCase("SM-E7000") || model.equalsIgnoreCase("SM-G5306W")
				|| model.equalsIgnoreCase("SM-G3556D") || model.equalsIgnoreCase("V.35")
				|| model.equalsIgnoreCase("M571C") || model.equalsIgnoreCase("MX5")
				|| model.equalsIgnoreCase("HTC M9w") || model.equalsIgnoreCase("HTC,HTC Desire EYE")
				|| model.equalsIgnoreCase("X600") || model.equalsIgnoreCase("ASUS_Z00ADB")
				|| model.equalsIgnoreCase("L823") || model.equalsIgnoreCase("Lenovo X2Pt5")
				|| model.equalsIgnoreCase("SM-E7009") || model.equalsIgnoreCase("SM-N9100")
				|| model.equalsIgnoreCase("vivo Y923") || model.equalsIgnoreCase("vivo X3S W")
				|| model.equalsIgnoreCase("SM-A8000") || model.equalsIgnoreCase("SM-N9108V")
				|| model.equalsIgnoreCase("SM-N9106W") || model.equalsIgnoreCase("vivo Y927")
				|| model.equalsIgnoreCase("D5106") || model.equalsIgnoreCase("XT1008")
				|| model.equalsIgnoreCase("PMID705GTV") || model.equalsIgnoreCase("LG-D680")
				|| model.equalsIgnoreCase("ASUS_Z00AD") || model.equalsIgnoreCase("HUAWEI G630-U00")
				|| model.equalsIgnoreCase("M463C") || model.equalsIgnoreCase("vivo X5Max V")
				|| model.equalsIgnoreCase("HTC 809d") || model.equalsIgnoreCase("SM-N9150")
				|| model.equalsIgnoreCase("HTC D820t") || model.equalsIgnoreCase("HTC 8088")
				|| model.equalsIgnoreCase("SM-N916S") || model.equalsIgnoreCase("HTC M8d")
				|| model.equalsIgnoreCase("HTC M8Sw") || model.equalsIgnoreCase("DOOV D800")
				|| model.equalsIgnoreCase("HTC D826d") || model.equalsIgnoreCase("XT1079")
				|| model.equalsIgnoreCase("YQ601") || model.equalsIgnoreCase("MotoE2")
				|| model.equalsIgnoreCase("XT1095") || model.equalsIgnoreCase("E2104")
				|| model.equalsIgnoreCase("D2004") || model.equalsIgnoreCase("E2306")
				|| model.equalsIgnoreCase("X800+") || model.equalsIgnoreCase("vivo Y613F")
				|| model.equalsIgnoreCase("SCL-AL00") || model.equalsIgnoreCase("A51")
				|| model.equalsIgnoreCase("Lenovo Z90-7") || model.equalsIgnoreCase("8676-A01")
				|| model.equalsIgnoreCase("M578C") || model.equalsIgnoreCase("8681-M02")
				|| model.equalsIgnoreCase("G620S-UL00") || model.equalsIgnoreCase("m2")
				|| model.equalsIgnoreCase("A31c") || model.equalsIgnoreCase("ZTE V815W")
				|| model.equalsIgnoreCase("X-pad SHINE 8.1 3G (revision 2)") || model.equalsIgnoreCase("MediaPad 10 Link+")
				|| model.equalsIgnoreCase("X1 7.0") || model.equalsIgnoreCase("ZTE Q806T")
				|| model.equalsIgnoreCase("Nexus 6P")
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("Amazon"))
				|| (model.equalsIgnoreCase("KFFOWI") && manufacturer.equalsIgnoreCase("amzn"))
				|| model.equalsIgnoreCase("HM NOTE 1S") || model.equalsIgnoreCase("vivo Y33")
				|| model.equalsIgnoreCase("SM-G6000") || model.equalsIgnoreCase("HUAWEI TIT-AL00")
				|| model.equalsIgnoreCase("vivo X6D") || model.equalsIgnoreCase("HUAWEI SC-UL10")
				|| model.equalsIgnoreCase("HUAWEI TIT-TL00") || model.equalsIgnoreCase("Letv X500")
				|| model.equalsIgnoreCase("SM-J3109") || model.equalsIgnoreCase("m1 metal")
				|| model.equalsIgnoreCase("PRO 5") || model.equalsIgnoreCase("X900")
				|| model.equalsIgnoreCase("ASUS_Z007") || model.equalsIgnoreCase("SM-A5100")
				|| model.equalsIgnoreCase("SM-A7100") || model.equalsIgnoreCase("SM-A9000")
				|| model.equalsIgnoreCase("SAMSUNG-SGH-I547") || model.equalsIgnoreCase("Lenovo A2010-a")
				|| model.equalsIgnoreCase("SM-G9300") || model.equalsIgnoreCase("SM-N915S")
				|| model.equalsIgnoreCase("PRO 6") || model.equalsIgnoreCase("LG-H860")
				|| model.equalsIgnoreCase("LG-F700K") || model.equalsIgnoreCase("LG-H868")
				|| model.equalsIgnoreCase("IM-A840S") || model.equalsIgnoreCase("ZUK Z2131")
				|| model.equalsIgnoreCase("ONEPLUS A3000") || model.equalsIgnoreCase("SM-G530F")
				|| model.equalsIgnoreCase("SM-A500F") || model.equalsIgnoreCase("HTC M10u")
				|| model.equalsIgnoreCase("GN8003") || model.equalsIgnoreCase("MX6")
				|| model.equalsIgnoreCase("M1 E") || model.equalsIgnoreCase("Le X620")
				|| model.equalsIgnoreCase("Le X820") || model.equalsIgnoreCase("LG-F600L")
				|| model.equalsIgnoreCase("SM-J110M") || model.equalsIgnoreCase("Redmi Pro")
				|| model.equalsIgnoreCase("MI MAX") || model.equalsIgnoreCase("Redmi Note 4")
				|| model.equalsIgnoreCase("PRO 6s") || model.equalsIgnoreCase("Pixel XL")
				|| model.equalsIgnoreCase("Pixel") || model.equalsIgnoreCase("LG-F800S")
				|| model.equalsIgnoreCase("PRO 6 Plus") || model.equalsIgnoreCase("LG-F800K")
				|| model.equalsIgnoreCase("LG-F800") || model.equalsIgnoreCase("LG-F800S")
				|| model.equalsIgnoreCase("LG-F800L") || model.equalsIgnoreCase("LG-H910")
				|| model.equalsIgnoreCase("LG-H915") || model.equalsIgnoreCase("LG-H990DS")
				|| model.equalsIgnoreCase("LG-H990N") || model.equalsIgnoreCase("LG-H990T")
				|| model.equalsIgnoreCase("LG-LS997") || model.equalsIgnoreCase("LG-VS995")
				|| model.equalsIgnoreCase("LG-US996") || model.equalsIgnoreCase("LG-H918")
				|| model.equalsIgnoreCase("Lenovo TAB 2 A10-70F") || model.equalsIgnoreCase("LGM-G600S")
				|| model.equalsIgnoreCase("SM-G955N") || model.equalsIgnoreCase("LG-F510S")
				|| model.equalsIgnoreCase("SM-G950N") || model.equalsIgnoreCase("LG-F160S")
				|| model.equalsIgnoreCase("LG-SU660") || model.equalsIgnoreCase("LG-F180S")
				|| model.equalsIgnoreCase("LG-F700S") || model.equalsIgnoreCase("IM-100S")
				|| model.equalsIgnoreCase("IM-A900S") || model.equalsIgnoreCase("IM-A890S")
				|| model.equalsIgnoreCase("IM-A910S") || model.equalsIgnoreCase("IM-A850S")
				|| model.equalsIgnoreCase("IM-A870S") || model.equalsIgnoreCase("SM-A500S")
				|| model.equalsIgnoreCase("SHV-E120S") || model.equalsIgnoreCase("SHV-E160S")
				|| model.equalsIgnoreCase("SHV-E170S") || model.equalsIgnoreCase("SM-A800S")
				|| model.equalsIgnoreCase("SM-G850S") || model.equalsIgnoreCase("SHV-E110S")
				|| model.equalsIgnoreCase("SM-A700S") || model.equalsIgnoreCase("SM-G600S")
				|| model.equalsIgnoreCase("TG-L900S") || model.equalsIgnoreCase("LG-F240S")
				|| model.equalsIgnoreCase("LG-F650S") || model.equalsIgnoreCase("LG-F200S")
				|| model.equalsIgnoreCase("LGM-K121S") || model.equalsIgnoreCase("SHV-E140S")
				|| model.equalsIgnoreCase("TG-L800S") || model.equalsIgnoreCase("LG-H900")
				|| model.equalsIgnoreCase("LG-H901") || model.equalsIgnoreCase("LG-H960")
				|| model.equalsIgnoreCase("LG-F600") || model.equalsIgnoreCase("LG-F600S")
				|| model.equalsIgnoreCase("LG-F600K") || model.equalsIgnoreCase("LG-F600L")
				|| model.equalsIgnoreCase("LG-VS990") || model.equalsIgnoreCase("LG-H961N")
				|| model.equalsIgnoreCase("LG-H961S") || model.equalsIgnoreCase("LG-H962")
				|| model.equalsIgnoreCase("LG-H968") || model.equalsIgnoreCase("SM-A500L")
				|| model.equalsIgnoreCase("IM-A900K") || model.equalsIgnoreCase("SM-N920K")
				|| model.equalsIgnoreCase("ONEPLUS A5000") || isMotoXFamily(model, manufacturer)
				|| isGalaxyS3Family(model, manufacturer) || isGalaxyS5Family(model, manufacturer)
				|| isGalaxyTab2LargeFamily(model, manufacturer) || isGalaxyNote3Family(model, manufacturer)
				|| isGalaxyNote4Family(model, manufacturer) || isXperiaZ1Family(model, manufacturer)
				|| isXperiaZ2Family(model, manufacturer) || isXperiaZUltraFamily(model, manufacturer)
				|| model.toUpperCase(Locale.ENGLISH).startsWith("SM-G906"));

		// The prefix test at the end of the list upper-cases the model with an English locale, so
		// it ignores case, unlike the family tests' contains.
		if (flag) {
			return 1;
		} else {
			return 6;
		}
	}
}
