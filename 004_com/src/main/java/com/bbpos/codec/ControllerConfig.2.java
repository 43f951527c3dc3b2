package com.bbpos.codec;

import android.content.Context;
import android.os.Build;
import java.util.Random;

/**
 * Holds the audio link settings and the auto-configuration run as static state, so all callers in
 * the process share one set of values.
 */
class ControllerConfig {
    protected static EmvSwipeController callback; // the EMV swipe controller SDK object
    protected static AudioTransmitter connectionState; // the transmitter related class
    protected static AudioReceiver audioRouteHandler; // the receiver related class
    protected static Context appContext; // the App context

    protected static boolean active = false;
    protected static boolean ready = false;
    protected static boolean enabled = false;
    protected static boolean statusFlag;
    protected static double ratio;
    protected static boolean paused;

    protected static int gain;
    protected static int statusLevel;
    protected static int step;
    protected static boolean inverted;
    protected static int defaultBufferSize;
    protected static int channelMode;
    protected static boolean swapped;
    protected static SwipeAudioDecoder.FilterMode encodingMode;
    protected static int forceFlag;
    protected static int bufferSize;
    protected static int channel;

    /**
     * Evaluated once, when the class loads.
     */
    private static boolean isSonyDevice = Build.MANUFACTURER.equalsIgnoreCase("SONY");
    private static boolean isLegacyVendorDevice = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA") || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");
    /**
     * Search candidates. The lengths of channelModes, delayStepsA and gainOffsets feed totalSteps,
     * so changing them changes the progress accounting.
     */
    private static final boolean[] boolOptions = {false, true};
    private static final int[] channelModes = {6, 1};
    private static final int[] delayStepsA = {16, 25, 50, 100};
    private static final int[] delayStepsB = {1, 25, 50, 100};
    private static final int[] gainOffsets = {0, 1};
    protected static final byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    protected static boolean lastFlag;
    protected static double lastRate;
    protected static int lastGain;
    protected static int lastStep;
    protected static boolean lastInverted;
    protected static int lastPrimary;
    protected static int errorCode;
    protected static int lastHold;
    protected static boolean connected;
    protected static SwipeAudioDecoder.FilterMode lastMode;
    protected static int lastVariant;
    protected static int delayMs;
    protected static String lastMessage = "";
    private static boolean cancelled = false;

    /**
     * Searches for audio settings under which isFailed() returns true, reporting percentage
     * progress throughout. Ends with exactly one of onAutoConfigCompleted or onAutoConfigError:
     * completed (true, null) if the existing setting already passes, completed (false, encrypted
     * settings) after a search, INTERRUPTED, or PHONE_NOT_SUPPORTED. Blocks the calling thread,
     * including one-second sleeps on the paths that reach them.
     */
    protected static void runCalibration() {
        int baseSteps = 4;
        // ceil(2.5) is 3, one for each step value the search loop tries (0, 2, 4). That gives
        // channelSteps = 3 × 2 = 6 progress ticks, one per step and channel pair. If the step
        // bound or increment changes, this factor must change with it.
        int channelSteps = (int)Math.ceil(2.5) * channelModes.length;
        int gainSteps = delayStepsA.length * 3;
        int offsetStepsA = (int)Math.ceil(2.5) * gainOffsets.length;
        int paddingSteps = 2;

        if (isSonyDevice) {
            // On Sony devices each step and channel pair ticks four times (one capture plus three
            // decoder trials), so 3 × 2 × 4 = 24.
            channelSteps = (int)Math.ceil(2.5) * channelModes.length * 4;
        } else if (isLegacyVendorDevice) {
            // Legacy vendors also try swapped = true, which doubles the pairs: 3 × 2 × 2 = 12.
            channelSteps = (int)Math.ceil(2.5) * boolOptions.length * channelModes.length;
        }

        int offsetStepsB = (int)Math.ceil(2.5) * gainOffsets.length;
        int finalSteps = 2;

        // On other devices the total is 4 + 6 + 12 + 6 + 2 = 30; Sony gives 48 and the legacy
        // vendors 36. Each later phase sets progress to its fixed start, so a phase that ends
        // early never shifts the next one.
        int totalSteps = baseSteps + channelSteps + gainSteps + offsetStepsB + finalSteps;
        int progress = 0;
        // 100 * progress is int arithmetic and the division is in double, so values are
        // percentages such as 100 * 4 / 30.0 ≈ 13.33.
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


        // active is cleared here, so only a set of it during the run ends the run with
        // INTERRUPTED. enabled stays true until an exit path clears it.
        active = false;
        enabled = true;
        cancelled = false;
        // Snapshot of every tunable. restoreSettings uses it on each INTERRUPTED or
        // PHONE_NOT_SUPPORTED exit, so a failed run leaves the previous configuration in force.
        boolean savedPaused = ControllerConfig.paused;
        double savedRatio = ControllerConfig.ratio;
        int savedGain = ControllerConfig.gain;
        int savedStep = ControllerConfig.step;
        boolean savedInverted = ControllerConfig.inverted;
        int savedDefaultBufferSize = ControllerConfig.defaultBufferSize;
        int savedChannelMode = ControllerConfig.channelMode;
        int savedForceFlag = ControllerConfig.forceFlag;
        boolean savedSwapped = ControllerConfig.swapped;
        SwipeAudioDecoder.FilterMode savedEncodingMode = ControllerConfig.encodingMode;
        int savedBufferSize = ControllerConfig.bufferSize;
        int savedChannel = channel;
        // After a completed run, the stored values are reloaded through the getters and re-applied
        // before probing, so the first checks test what is already configured.
        if (ControllerConfig.ready) {
            ControllerConfig.paused = ControllerConfig.readPaused();
            ControllerConfig.ratio = ControllerConfig.getSampleRate();
            ControllerConfig.gain = ControllerConfig.getInputMode();
            ControllerConfig.step = ControllerConfig.getDeviceCode();
            ControllerConfig.inverted = ControllerConfig.isLegacyDevice();
            ControllerConfig.defaultBufferSize = ControllerConfig.getChunkSize();
            ControllerConfig.channelMode = ControllerConfig.getReadAheadCount();
            ControllerConfig.forceFlag = ControllerConfig.getSampleRate2();
            ControllerConfig.swapped = ControllerConfig.isSpecialModel();
            ControllerConfig.encodingMode = ControllerConfig.getDisplayMode();
            ControllerConfig.bufferSize = ControllerConfig.getModelVariant();
            ControllerConfig.channel = ControllerConfig.getDeviceType();

            ControllerConfig.updateBase();
            ControllerConfig.updateStep();
            ControllerConfig.updateSwap();
            ControllerConfig.updateEncoding();
            ControllerConfig.updateChannel();
        }

        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }

        // Four checks of the current configuration: volume boost reset, toggled, left as is, and
        // toggled back. These are the 4 baseSteps. A true isFailed() counts as a pass here, as
        // everywhere in this method. On a pass the run completes with (true, null) and an empty
        // lastMessage, without any search.
        connectionState.resetVolumeBoost();
        if (isFailed()) {
            enabled = false;
            lastMessage = "";
            callback.onAutoConfigCompleted(true, null);
            return;
        }
        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        progress += 1;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        connectionState.toggleVolumeBoost();
        if (isFailed()) {
            enabled = false;
            lastMessage = "";
            callback.onAutoConfigCompleted(true, null);
            return;
        }
        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        progress += 1;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        if (isFailed()) {
            enabled = false;
            lastMessage = "";
            callback.onAutoConfigCompleted(true, null);
            return;
        }
        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        progress += 1;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        connectionState.toggleVolumeBoost();
        if (isFailed()) {
            enabled = false;
            lastMessage = "";
            callback.onAutoConfigCompleted(true, null);
            return;
        }
        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        connectionState.resetVolumeBoost();
        progress += 1;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


        // Baseline for the search: ratio 3000, forceFlag 2000, NORMAL encoding and channel 1. The
        // delay phases overwrite the two delay fields later.
        ControllerConfig.paused = false;
        ControllerConfig.ratio = 3000;
        ControllerConfig.gain = 0;
        ControllerConfig.step = 0;
        ControllerConfig.inverted = false;
        ControllerConfig.defaultBufferSize = 100;
        ControllerConfig.channelMode = 100;
        ControllerConfig.forceFlag = 2000;
        ControllerConfig.swapped = false;
        ControllerConfig.encodingMode = SwipeAudioDecoder.FilterMode.NORMAL;
        ControllerConfig.bufferSize = 0;
        ControllerConfig.channel = 1;
        updateBase();

        restoreSettings(ControllerConfig.paused, ControllerConfig.ratio, ControllerConfig.gain, ControllerConfig.step, ControllerConfig.inverted, ControllerConfig.defaultBufferSize, ControllerConfig.channelMode, ControllerConfig.forceFlag, ControllerConfig.swapped, ControllerConfig.encodingMode, ControllerConfig.bufferSize, ControllerConfig.channel);

        boolean passed = false;
        // Tries step 0, 2 and 4 against each channel mode (6, then 1), and tries swapped true only
        // on legacy vendors. A pass breaks out while step, swapped and channel still hold the
        // passing values, and later phases build on them.
        searchLoop:
        while (ControllerConfig.step < 5 && !cancelled) {
            updateStep();
            for (int swappedId = 0; swappedId < ControllerConfig.boolOptions.length; swappedId++) {
                if (swappedId == 1 && !isLegacyVendorDevice) {
                    continue;
                }
                ControllerConfig.swapped = ControllerConfig.boolOptions[swappedId];
                updateSwap();
                for (int channelId = 0; channelId < ControllerConfig.channelModes.length; channelId++) {
                    ControllerConfig.channel = ControllerConfig.channelModes[channelId];
                    updateChannel();
                    if (active) {
                        enabled = false;
                        callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                        return;
                    }

                    // Each candidate starts from NORMAL with bufferSize 0, so a decoder setting
                    // applied for a previous pair does not carry over.
                    ControllerConfig.encodingMode = SwipeAudioDecoder.FilterMode.NORMAL;
                    ControllerConfig.bufferSize = 0;
                    updateEncoding();

                    // Audio is captured while the check runs. On a pass the capture is ended and
                    // its samples are dropped.
                    audioRouteHandler.beginCapture();
                    if (isFailed()) {
                        passed = true;
                        audioRouteHandler.endCapture();
                        break searchLoop;
                    }
                    short[] inputSamples = audioRouteHandler.endCapture();
                    if (active) {
                        enabled = false;
                        callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                        return;
                    }
                    progress += 1;
                    callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

                    // On Sony devices the captured samples are decoded offline at 44100 Hz with
                    // three filter and buffer pairs. Only a decode that matches is applied and
                    // then checked live.
                    if (isSonyDevice) {
                        SwipeAudioDecoder decoder = new SwipeAudioDecoder(SwipeAudioDecoder.EndCondition.SILENCE, forceFlag, 44100, SwipeAudioDecoder.FilterMode.NORMAL, null, 34);
                        if (decodeMatches(decoder, inputSamples)) {
                            ControllerConfig.encodingMode = SwipeAudioDecoder.FilterMode.NORMAL;
                            ControllerConfig.bufferSize = 34;
                            updateEncoding();
                            if (isFailed()) {
                                passed = true;
                                break searchLoop;
                            }
                        }
                        progress += 1;
                        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


                        decoder = new SwipeAudioDecoder(SwipeAudioDecoder.EndCondition.SILENCE, forceFlag, 44100, SwipeAudioDecoder.FilterMode.DiffNew2K, null, 0);
                        if (decodeMatches(decoder, inputSamples)) {
                            ControllerConfig.encodingMode = SwipeAudioDecoder.FilterMode.DiffNew2K;
                            ControllerConfig.bufferSize = 0;
                            updateEncoding();
                            if (isFailed()) {
                                passed = true;
                                break searchLoop;
                            }
                        }
                        progress += 1;
                        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


                        decoder = new SwipeAudioDecoder(SwipeAudioDecoder.EndCondition.SILENCE, forceFlag, 44100, SwipeAudioDecoder.FilterMode.DiffNew2K, null, 34);
                        if (decodeMatches(decoder, inputSamples)) {
                            ControllerConfig.encodingMode = SwipeAudioDecoder.FilterMode.DiffNew2K;
                            ControllerConfig.bufferSize = 34;
                            updateEncoding();
                            if (isFailed()) {
                                passed = true;
                                break searchLoop;
                            }
                        }
                        progress += 1;
                        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


                        if (active) {
                            enabled = false;
                            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                            return;
                        }
                    }
                }
            }
            ControllerConfig.step += 2;
        }

        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }

        // One-second pause before the delay phase. An interrupt only prints the trace, and the run
        // continues.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!passed) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.PHONE_NOT_SUPPORTED);
            return;
        }
        // The search phase is over; progress is set to its end, however many ticks were counted.
        progress = baseSteps + channelSteps;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        // Delay search, 12 ticks in all (gainSteps). First channelMode goes over 1, 25, 50, 100
        // with defaultBufferSize at 16. Then defaultBufferSize goes over 16, 25, 50, 100 with
        // channelMode at 1. Last come the pairs (16, 1), (25, 25), (50, 50), (100, 100). The first
        // pass keeps its pair.
        passed = false;
        ControllerConfig.defaultBufferSize = delayStepsA[0];
        for (int i = 0; i < ControllerConfig.delayStepsB.length; i++) {
            ControllerConfig.channelMode = ControllerConfig.delayStepsB[i];
            if (active) {
                enabled = false;
                restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                return;
            }
            if (isFailed()) {
                passed = true;
                break;
            }

            if (active) {
                enabled = false;
                restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                return;
            }
            progress += 1;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        }

        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!passed) {
            progress = baseSteps + channelSteps + delayStepsB.length;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

            ControllerConfig.channelMode = ControllerConfig.delayStepsB[0];
            for (int i = 0; i < ControllerConfig.delayStepsA.length; i++) {
                ControllerConfig.defaultBufferSize = ControllerConfig.delayStepsA[i];
                if (active) {
                    enabled = false;
                    restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (isFailed()) {
                    passed = true;
                    break;
                }

                progress += 1;
                callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);
                if (active) {
                    enabled = false;
                    restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }

            }
        }

        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!passed) {
            progress = baseSteps + channelSteps + ControllerConfig.delayStepsA.length * 2;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

            // Both arrays are indexed by i, so delayStepsA must be at least as long as
            // delayStepsB.
            for (int i = 0; i < ControllerConfig.delayStepsB.length; i++) {
                ControllerConfig.defaultBufferSize = delayStepsA[i];
                ControllerConfig.channelMode = delayStepsB[i];

                if (active) {
                    enabled = false;
                    restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (isFailed()) {
                    passed = true;
                    break;
                }

                progress += 1;
                callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);
                if (active) {
                    enabled = false;
                    restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }

            }
        }

        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!passed) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.PHONE_NOT_SUPPORTED);
            return;
        }

        // Only when sessionKey compares at or above the hex value 070963 is the 11025 ratio tried,
        // with gain 0 and 1 at steps 0, 2 and 4. That is 6 ticks, which is offsetStepsB.
        if (compareBytes(EmvSwipeController.sessionKey, HexUtil.hexToBytes("070963")) >= 0) {
            progress = baseSteps + channelSteps + gainSteps;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            boolean success = false;
            ControllerConfig.ratio = 11025;
            // Holds the step the channel search passed with. If no gain pass succeeds, this step
            // is put back along with gain 0 and ratio 3000.
            int savedInitialStep = ControllerConfig.step;
            ControllerConfig.step = 0;
            while (ControllerConfig.step < 5) {
                updateStep();
                for (int gainId = 0; gainId < ControllerConfig.gainOffsets.length; gainId++) {
                    ControllerConfig.gain = ControllerConfig.gainOffsets[gainId];
                    if (isFailed()) {
                        success = true;
                        break;
                    }
                    if (active) {
                        enabled = false;
                        restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                        callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                        return;
                    }
                    progress += 1;
                    callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

                }
                if (success) {
                    break;
                }
                ControllerConfig.step += 2;
            }
            if (!success) {
                ControllerConfig.gain = 0;
                ControllerConfig.ratio = 3000;
                ControllerConfig.step = savedInitialStep;
                updateStep();
            }
        }

        // Tries the 4000 setting, swapping DiffNew2K for DiffNew4K to go with it.
        ControllerConfig.forceFlag = 4000;
        if (ControllerConfig.encodingMode == SwipeAudioDecoder.FilterMode.DiffNew2K) {
            ControllerConfig.encodingMode = SwipeAudioDecoder.FilterMode.DiffNew4K;
        }
        updateSwap();
        updateEncoding();
        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }

        progress = baseSteps + channelSteps + gainSteps + offsetStepsB;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        if (isFailed()) {
            progress += 1;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

            // Under the same sessionKey condition, a NORMAL 7350 setting is tried next. If it does
            // not pass, the 4000 setting and the earlier encoding are put back.
            if (compareBytes(EmvSwipeController.sessionKey, HexUtil.hexToBytes("070963")) >= 0) {
                SwipeAudioDecoder.FilterMode savedInitialEncodingMode = ControllerConfig.encodingMode;
                ControllerConfig.encodingMode = SwipeAudioDecoder.FilterMode.NORMAL;
                ControllerConfig.forceFlag = 7350;
                updateEncoding();
                updateSwap();
                if (active) {
                    enabled = false;
                    restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (!isFailed()) {
                    ControllerConfig.encodingMode = savedInitialEncodingMode;
                    ControllerConfig.forceFlag = 4000;
                    updateSwap();
                    updateEncoding();
                }
            }
        } else {
            // fall back to the 2000 setting
            if (ControllerConfig.encodingMode == SwipeAudioDecoder.FilterMode.DiffNew4K) {
                ControllerConfig.encodingMode = SwipeAudioDecoder.FilterMode.DiffNew2K;
            }
            ControllerConfig.forceFlag = 2000;
            updateSwap();
            updateEncoding();
            if (active) {
                enabled = false;
                restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
                callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                return;
            }
            progress += 1;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);
        }
        if (active) {
            enabled = false;
            restoreSettings(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedForceFlag, savedSwapped, savedEncodingMode, savedBufferSize, savedChannel);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }

        progress = baseSteps + channelSteps + gainSteps + offsetStepsB + finalSteps;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


        // Eight random bytes lead the plaintext, so two runs with the same settings give different
        // plaintext.
        byte[] randomBytes = new byte[8];

        Random randomGenerator = new Random();
        randomGenerator.nextBytes(randomBytes);

        // Fields are joined in a fixed order, each followed by a comma; changing the order or
        // count changes the emitted format. ratio is a double, so it appears as 3000.0 or 11025.0,
        // and encodingMode appears as its enum name.
        String commandHex = "";

        commandHex += (ControllerConfig.paused ? "1" : "0") + ",";
        commandHex += ControllerConfig.step + ",";
        commandHex += (ControllerConfig.swapped ? "1" : "0") + ",";
        commandHex += ControllerConfig.channel + ",";
        commandHex += ControllerConfig.defaultBufferSize + ",";
        commandHex += ControllerConfig.channelMode + ",";
        commandHex += ControllerConfig.ratio + ",";
        commandHex += ControllerConfig.gain + ",";
        commandHex += ControllerConfig.forceFlag + ",";
        commandHex += ControllerConfig.encodingMode + ",";
        commandHex += ControllerConfig.bufferSize + ",";
        commandHex += Build.MANUFACTURER + ",";
        commandHex += Build.MODEL + ",";
        commandHex += Build.VERSION.RELEASE + ",";
        commandHex += "emvswipeapi-android-" + EmvSwipeController.getVersionInfo() + ",";

        byte[] commandBytes = new byte[randomBytes.length + commandHex.length()];
        System.arraycopy(randomBytes, 0, commandBytes, 0, randomBytes.length);
        System.arraycopy(commandHex.getBytes(), 0, commandBytes, randomBytes.length, commandHex.length());

        commandHex = HexUtil.bytesToHex(commandBytes);
        // commandHex always has an even length, so this pads to whole 8-byte blocks with 1 to 8
        // bytes, each equal to the pad count. For example, 200 hex chars give 200 % 16 = 8 and 8 /
        // 2 = 4, so "04" is appended four times. A length divisible by 16 gets a full block of
        // "08".
        int unencryptedPaddingLen = 8 - (commandHex.length() % 16 / 2);
        for (int i = 0; i < unencryptedPaddingLen; i++) {
            commandHex += "0" + unencryptedPaddingLen;
        }

        // 24-byte key assembled from XOR-ed parts held in several classes
        byte[] mergedKey = new byte[24];
        byte[] keyB = AudioChannel.channelKey;
        byte[] keyC = Command.frameKey;
        mergedKey[0] = (byte) (Crypto.cryptoKey[0] ^ ControllerConfig.keyBytes[0]);
        mergedKey[1] = (byte) (Crypto.cryptoKey[1] ^ ControllerConfig.keyBytes[1]);
        mergedKey[2] = (byte) (Crypto.cryptoKey[2] ^ ControllerConfig.keyBytes[2]);
        mergedKey[3] = (byte) (Crypto.cryptoKey[3] ^ ControllerConfig.keyBytes[3]);
        mergedKey[4] = (byte) (Crypto.cryptoKey[4] ^ ControllerConfig.keyBytes[4]);
        mergedKey[5] = (byte) (Crypto.cryptoKey[5] ^ ControllerConfig.keyBytes[5]);
        mergedKey[6] = (byte) (Crypto.cryptoKey[6] ^ ControllerConfig.keyBytes[6]);
        mergedKey[7] = (byte) (Crypto.cryptoKey[7] ^ ControllerConfig.keyBytes[7]);
        mergedKey[8] = (byte) (StatusMessage.lengthKey[0] ^ keyB[0]);
        mergedKey[9] = (byte) (StatusMessage.lengthKey[1] ^ keyB[1]);
        mergedKey[10] = (byte) (StatusMessage.lengthKey[2] ^ keyB[2]);
        mergedKey[11] = (byte) (StatusMessage.lengthKey[3] ^ keyB[3]);
        mergedKey[12] = (byte) (StatusMessage.lengthKey[4] ^ keyB[4]);
        mergedKey[13] = (byte) (StatusMessage.lengthKey[5] ^ keyB[5]);
        mergedKey[14] = (byte) (StatusMessage.lengthKey[6] ^ keyB[6]);
        mergedKey[15] = (byte) (StatusMessage.lengthKey[7] ^ keyB[7]);
        mergedKey[16] = (byte) (Message2.codeKey[0] ^ keyC[0]);
        mergedKey[17] = (byte) (Message2.codeKey[1] ^ keyC[1]);
        mergedKey[18] = (byte) (Message2.codeKey[2] ^ keyC[2]);
        mergedKey[19] = (byte) (Message2.codeKey[3] ^ keyC[3]);
        mergedKey[20] = (byte) (Message2.codeKey[4] ^ keyC[4]);
        mergedKey[21] = (byte) (Message2.codeKey[5] ^ keyC[5]);
        mergedKey[22] = (byte) (Message2.codeKey[6] ^ keyC[6]);
        mergedKey[23] = (byte) (Message2.codeKey[7] ^ keyC[7]);
        // mergedKey is built from three pairs of 8-byte parts, so every array indexed above must
        // hold at least 8 bytes.
        commandHex = Crypto.encryptHex(commandHex, HexUtil.bytesToHex(mergedKey));

        // Copies the accepted settings into the last* fields, for example errorCode takes
        // channelMode and delayMs takes channel.
        ControllerConfig.lastFlag = ControllerConfig.paused;
        ControllerConfig.lastRate = ControllerConfig.ratio;
        ControllerConfig.lastGain = ControllerConfig.gain;
        ControllerConfig.lastStep = ControllerConfig.step;
        ControllerConfig.lastInverted = ControllerConfig.inverted;
        ControllerConfig.lastPrimary = ControllerConfig.defaultBufferSize;
        ControllerConfig.errorCode = ControllerConfig.channelMode;
        ControllerConfig.lastHold = ControllerConfig.forceFlag;
        ControllerConfig.connected = ControllerConfig.swapped;
        ControllerConfig.lastMode = ControllerConfig.encodingMode;
        ControllerConfig.lastVariant = ControllerConfig.bufferSize;
        ControllerConfig.delayMs = ControllerConfig.channel;
        enabled = false;
        // ready makes the next run start from these settings.
        ready = true;
        // lastMessage and the callback carry the encrypted string; the early-pass path leaves
        // lastMessage empty instead.
        lastMessage = commandHex;
        callback.onAutoConfigCompleted(false, commandHex);
    }

}
