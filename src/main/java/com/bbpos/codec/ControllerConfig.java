/*
 * Keeps the settings of an audio link as process-wide static fields, derives per-device defaults
 * from tables keyed on Build.MODEL and Build.MANUFACTURER, and tunes those settings by probing the
 * connected device. runCalibration saves the live fields and checks the current setup. It then
 * searches, in order, volume step, swap and audio source; the two delay values; ratio and gain;
 * and baud rate. awaitPattern() judges each candidate, and the run ends by reporting an encrypted
 * summary or by restoring the saved fields. awaitPattern() drives awaitResponse or awaitSequence,
 * which send a request through callback and block on configLock until signalWaiters posts the
 * result; activate() sets active and wakes that wait so a run can stop. applyConfigString installs
 * a decrypted settings string into both the live fields and the last* copies, and reloadSettings
 * later chooses between those copies and the table getters.
 */
package com.bbpos.codec;

import com.bbpos.bbdevice001.Checksum;
import android.content.Context;
import android.os.Build;
import java.util.Random;
import android.media.AudioManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


/**
 * Holds the audio link settings and the auto-configuration run as static state, so all callers in
 * the process share one set of values.
 */
class ControllerConfig {
    /**
     * Serves as both listener and request channel. runCalibration and applyConfigString report
     * progress, completion and errors through it, and awaitResponse and awaitSequence send their
     * requests with requestStatus and sendRawData on it. None of these paths checks it for null,
     * so it has to be assigned before any of them runs.
     */
    protected static EmvSwipeController callback; // the EMV swipe controller SDK object
    /**
     * Transmit side of the link. runCalibration resets and toggles its volume boost during the
     * first four checks, and resetTransmitter calls resetAudioTrack on it whenever applyConfig,
     * applyConfigString or the channel search changes settings.
     */
    protected static AudioTransmitter connectionState; // the transmitter related class
    /**
     * Receive side of the link. It records samples for the offline decoder trials and
     * re-initialises its decoder in prepareReceiver. It also stops and starts recording in
     * restartReceiver and exposes deviceErrorSeen, which the two await methods clear before each
     * exchange and read after it.
     */
    protected static AudioReceiver audioRouteHandler; // the receiver related class
    /**
     * Only applyStreamVolume reads it, to obtain the AudioManager. Every apply path goes through
     * that method, so this must be set before the first apply, config string or calibration.
     */
    protected static Context appContext; // the App context

    /**
     * Interrupt request for a running calibration. activate() sets it and wakes any blocked probe.
     * runCalibration clears it at its start and tests it between steps; a set value found there
     * ends the run with INTERRUPTED after the saved settings are re-applied.
     */
    protected static boolean active = false;
    /**
     * Raised after a completed search or a successfully applied config string, and it means the
     * last* copies hold an accepted configuration. While it is set, reloadSettings restores those
     * copies unless told to use the table defaults, and runCalibration reloads and re-applies the
     * table values before its first probe.
     */
    protected static boolean ready = false;
    /**
     * Raised for the whole of runCalibration and cleared on every exit, passing or failing. While
     * it is set, reloadSettings returns at once, so a reload requested mid-search cannot overwrite
     * the candidate values the probes are testing.
     */
    protected static boolean enabled = false;
    protected static boolean statusFlag;
    /**
     * A double because applyConfigString parses it with parseDouble. runCalibration itself assigns
     * only 3000 or 11025, and the table default from getSampleRate is one of the same two values.
     * reloadSettings forces it to 3000 for keys below 070963 on most models.
     */
    protected static double ratio;
    /**
     * The table default comes from loadPaused, which returns false. An applied config string sets
     * it from its first field, which must be 0 or 1.
     */
    protected static boolean paused;

    /**
     * Search values come from gainOffsets and the table default from getInputMode, and both give
     * only 0 or 1. A config string can supply any integer that parses.
     */
    protected static int gain;
    protected static int statusLevel;
    /**
     * How far below the stream maximum applyStreamVolume sets the music volume, so 0 means full
     * volume. The channel and ratio phases try 0, 2 and 4, and getVolumeStep supplies table codes
     * from 0 to 8.
     */
    protected static int step;
    /**
     * The table default comes from isLegacyDevice. The search baseline sets it false and no later
     * phase changes it, and applyConfigString always stores false, so both accepting paths leave
     * lastInverted false.
     */
    protected static boolean inverted;
    /**
     * First of the two delay values tuned by the delay phase, with candidates in delayStepsA. Its
     * table default comes from getChunkSize, which yields 16, 25, 50, 75 or 100.
     */
    protected static int defaultBufferSize;
    /**
     * Second delay value, with candidates in delayStepsB. Its table default comes from
     * getReadAheadCount, which yields 1, 25, 50, 75 or 100.
     */
    protected static int channelMode;
    /**
     * Selects the odd half of the stateByte table in updateStateByte and reloadSettings. Its table
     * default comes from isSpecialModel, and the channel search tries true only when
     * isLegacyVendorDevice holds.
     */
    protected static boolean swapped;
    /**
     * Decoder filter. The channel search uses NORMAL and DiffNew2K, and the 4000 step swaps
     * DiffNew2K for DiffNew4K and swaps it back on failure. getFilterMode gives NORMAL or
     * DiffNew4K.
     */
    protected static SwipeAudioDecoder.FilterMode filterMode;
    /**
     * Together with swapped, this picks stateByte. The search starts at 2000, tries 4000 and, for
     * keys at or above 070963, 7350. getBaudRate's defaults are 2000, 4000 or 7350.
     */
    protected static int baudRate;
    /**
     * Bit set handed to the decoder. The search uses 0 or 34, and getDecoderFlags yields 0, 32, 34
     * or 46.
     */
    protected static int decoderFlags;
    /**
     * The search tries 6 and then 1, and getAudioSource yields only 1 or 6. A config string can
     * store any integer here.
     */
    protected static int audioSource;
    /** Set volume 300 ms after a plug instead of at once; no model needs it here. */
    protected static boolean useDelayedVolume = false;

    /**
     * Evaluated once, when the class loads.
     */
    private static boolean isSonyDevice = Build.MANUFACTURER.equalsIgnoreCase("SONY");
    /**
     * Evaluated once at class load from Build.MANUFACTURER, ignoring case. When true, the channel
     * search also tries swapped = true for each step, and channelSteps doubles to match that extra
     * pass.
     */
    private static boolean isLegacyVendorDevice = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA") || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");
    /**
     * Locale.US keeps the uppercasing independent of the device language. The substring checks
     * below are case-sensitive and only their uppercase patterns can match.
     */
    private static final String manufacturerUpper = Build.MANUFACTURER.toUpperCase(Locale.US);
    /**
     * All contains() patterns are written in uppercase to match this value; a lowercase pattern
     * added later would never match.
     */
    private static final String modelUpper = Build.MODEL.toUpperCase(Locale.US);

    /**
     * Matched by substring, after which three exact names are excluded. GT-I9300 on its own
     * therefore fails, while a longer string such as GT-I9300T still passes the contains test and
     * none of the exclusions. The flag is read by getBaudRate, where it gives 4000, and by
     * getAudioSource, where it gives 6.
     */
    private static final boolean isSamsungGalaxyS4Family = manufacturerUpper.equalsIgnoreCase("Samsung")
            && (
                    modelUpper.contains("GT-I9300")
                    || modelUpper.contains("GT-I9305")
                    || modelUpper.contains("SHV-E210")
                    || modelUpper.contains("SGH-T999")
                    || modelUpper.contains("SGH-I747")
                    || modelUpper.contains("SCH-R530")
                    || modelUpper.contains("SCH-I535")
                    || modelUpper.contains("SPH-L710")
                    || modelUpper.contains("GT-I9308")
                    || modelUpper.contains("SCH-I939")
                    || modelUpper.contains("SGH-N064")
                    || modelUpper.contains("SC-06D") || modelUpper.contains("SGH-N035")
                    || modelUpper.contains("SC-03E") || modelUpper.contains("SCH-J021")
                    || modelUpper.contains("SCL21"))
            && !modelUpper.equalsIgnoreCase("GT-I9308")
            && !modelUpper.equalsIgnoreCase("GT-I9300")
            && !modelUpper.equalsIgnoreCase("GT-I9300I");

    /**
     * Samsung models are matched by substring, so regional suffixes like GT-I9505G fall into this
     * group as well.
     */
    private static final boolean isSamsungGalaxyS4Plus = manufacturerUpper.equalsIgnoreCase("Samsung")
                                                    && (
                                                            modelUpper.contains("GT-I9500")
                                                            || modelUpper.contains("GT-I9505")
                                                            || modelUpper.contains("GT-I9506")
                                                            || modelUpper.contains("SHV-E300")
                                                            || modelUpper.contains("SHV-E330")
                                                            || modelUpper.contains("SGH-I337")
                                                            || modelUpper.contains("SGH-I537")
                                                            || modelUpper.contains("SGH-M919")
                                                            || modelUpper.contains("SCH-I545")
                                                            || modelUpper.contains("SPH-L720")
                                                            || modelUpper.contains("SCH-R970")
                                                            || modelUpper.contains("GT-I9502")
                                                            || modelUpper.contains("GT-I9508")
                                                            || modelUpper.contains("SCH-I959")
                                                            || modelUpper.contains("SGH-N045")
                                                            || modelUpper.contains("SC-04E"));

    /**
     * Read only by getInputMode, where a match yields input mode 1.
     */
    private static final boolean isSamsungGalaxyNote2 = manufacturerUpper.equalsIgnoreCase("Samsung")
                                                    && (
                                                            modelUpper.contains("GT-N7100")
                                                            || modelUpper.contains("GT-N7102")
                                                            || modelUpper.contains("GT-N7105")
                                                            || modelUpper.contains("GT-N7108")
                                                            || modelUpper.contains("SCH-I605")
                                                            || modelUpper.contains("SCH-R950")
                                                            || modelUpper.contains("SGH-I317")
                                                            || modelUpper.contains("SGH-T889")
                                                            || modelUpper.contains("SPH-L900")
                                                            || modelUpper.contains("SCH-N719")
                                                            || modelUpper.contains("SGH-N025")
                                                            || modelUpper.contains("SC-02E")
                                                            || modelUpper.contains("SHV-E250"));
    /**
     * Search candidates. The lengths of audioSources, delayStepsA and gainOffsets feed totalSteps,
     * so changing them changes the progress accounting.
     */
    private static final boolean[] boolOptions = {false, true};
    /**
     * Tried in array order inside each swap pass, so source 6 is probed before source 1 at every
     * step. The channel tick count multiplies by this length.
     */
    private static final int[] audioSources = {6, 1};
    /**
     * Candidates for defaultBufferSize. Entry 0, which is 16, is also the fixed value while the
     * first delay sweep moves channelMode. The paired third sweep reads this array with the same
     * index as delayStepsB.
     */
    private static final int[] delayStepsA = {16, 25, 50, 100};
    /**
     * Candidates for channelMode. Entry 0, which is 1, is its fixed value while the second sweep
     * moves defaultBufferSize.
     */
    private static final int[] delayStepsB = {1, 25, 50, 100};
    /**
     * Gain candidates for the 11025 phase. Both are tried at each of steps 0, 2 and 4, which is
     * where offsetStepsB's 3 × 2 = 6 comes from.
     */
    private static final int[] gainOffsets = {0, 1};
    /**
     * XOR-ed byte by byte with the first eight bytes of another key part in both key assemblies,
     * so it must hold at least eight entries.
     */
    protected static final byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The last* fields keep the most recently accepted configuration. A completed runCalibration
     * and a successful applyConfigString write them, and reloadSettings reads them back when ready
     * is set and no table reload is requested. A failed or interrupted run leaves them untouched.
     */
    protected static boolean lastPaused;
    protected static double lastRate;
    protected static int lastGain;
    protected static int lastStep;
    protected static boolean lastInverted;
    protected static int lastDefaultBufferSize;
    protected static int lastChannelMode;
    protected static int lastBaudRate;
    protected static boolean lastSwapped;
    /**
     * Null until the first accepted configuration. reloadSettings reads the last* copies only once
     * ready is set. Both paths that set ready first write a non-null mode here, so a null never
     * reaches filterMode that way.
     */
    protected static SwipeAudioDecoder.FilterMode lastFilterMode;
    protected static int lastDecoderFlags;
    protected static int lastAudioSource;
    /**
     * Empty until a configuration is accepted. A searched run stores its encrypted result here and
     * applyConfigString stores the string it was given. A pass on the existing setting resets it
     * to empty.
     */
    protected static String lastMessage = "";
    /**
     * Raised by awaitResponse or awaitSequence when the receiver reported a device error during
     * the exchange. Only the channel search loop tests it, at the top of each step, so the
     * remaining pairs of the current step still run. runCalibration clears it before any probe.
     */
    private static boolean cancelled = false;

    /**
     * Searches for audio settings under which awaitPattern() returns true, reporting percentage
     * progress throughout. Ends with exactly one of onAutoConfigCompleted or onAutoConfigError:
     * completed (true, null) if the existing setting already passes, completed (false, encrypted
     * settings) after a search, INTERRUPTED, or PHONE_NOT_SUPPORTED. Blocks the calling thread,
     * including one-second sleeps on the paths that reach them.
     */
    protected static void runCalibration() {
        // One tick for each of the four checks of the existing configuration.
        int baseSteps = 4;
        // ceil(2.5) is 3, one for each step value the search loop tries (0, 2, 4). That gives
        // channelSteps = 3 × 2 = 6 progress ticks, one per step and channel pair. If the step
        // bound or increment changes, this factor must change with it.
        int channelSteps = (int)Math.ceil(2.5) * audioSources.length;
        // Twelve ticks for the three delay sweeps of four candidates each, 4 × 3. The ratio phase
        // has its own count in offsetStepsB.
        int gainSteps = delayStepsA.length * 3;
        // Holds the same 3 × 2 = 6 as offsetStepsB below, and totalSteps is built from
        // offsetStepsB.
        int offsetStepsA = (int)Math.ceil(2.5) * gainOffsets.length;
        int paddingSteps = 2;

        // Only the channel phase changes size by device type; every other phase has the same tick
        // count on all devices.
        if (isSonyDevice) {
            // On Sony devices each step and channel pair ticks four times (one capture plus three
            // decoder trials), so 3 × 2 × 4 = 24.
            channelSteps = (int)Math.ceil(2.5) * audioSources.length * 4;
        } else if (isLegacyVendorDevice) {
            // Legacy vendors also try swapped = true, which doubles the pairs: 3 × 2 × 2 = 12.
            channelSteps = (int)Math.ceil(2.5) * boolOptions.length * audioSources.length;
        }

        // Six ticks for the 11025 phase: three steps times two gain values. They stay in
        // totalSteps even when the key condition skips that phase, because the progress reset
        // before the 4000 check jumps over them either way.
        int offsetStepsB = (int)Math.ceil(2.5) * gainOffsets.length;
        // One tick follows the 4000 check on either branch, and the final reset to totalSteps
        // supplies the other.
        int finalSteps = 2;

        // On other devices the total is 4 + 6 + 12 + 6 + 2 = 30; Sony gives 48 and the legacy
        // vendors 36. Each later phase sets progress to its fixed start, so a phase that ends
        // early never shifts the next one.
        int totalSteps = baseSteps + channelSteps + gainSteps + offsetStepsB + finalSteps;
        // Starts at zero, so the first report is 0.0 percent, sent before any setting changes.
        int progress = 0;
        // 100 * progress is int arithmetic and the division is in double, so values are
        // percentages such as 100 * 4 / 30.0 ≈ 13.33.
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


        // active is cleared here, so only a set of it during the run ends the run with
        // INTERRUPTED. enabled stays true until an exit path clears it.
        active = false;
        enabled = true;
        // Cleared so that a device error from an earlier run cannot end this run's channel search
        // before its first step.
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
        int savedBaudRate = ControllerConfig.baudRate;
        boolean savedSwapped = ControllerConfig.swapped;
        SwipeAudioDecoder.FilterMode savedFilterMode = ControllerConfig.filterMode;
        int savedDecoderFlags = ControllerConfig.decoderFlags;
        // These twelve locals are the only record of the previous configuration. Every failing
        // exit passes them to applyConfig, and the last* fields are never consulted for the
        // restore.
        int savedAudioSource = audioSource;
        // After a completed run, the stored values are reloaded through the getters and re-applied
        // before probing, so the first checks test what is already configured.
        if (ControllerConfig.ready) {
            // loadPaused returns false, so a reloaded run always starts unpaused.
            ControllerConfig.paused = ControllerConfig.loadPaused();
            // The getters' table values are used as they are. The low-key cap that reloadSettings
            // applies to ratio and baudRate is not applied on this path.
            ControllerConfig.ratio = ControllerConfig.getSampleRate();
            ControllerConfig.gain = ControllerConfig.getInputMode();
            ControllerConfig.step = ControllerConfig.getVolumeStep();
            // Reloaded here, but the search baseline later forces it false and nothing sets it
            // back, so a searched result always leaves it false.
            ControllerConfig.inverted = ControllerConfig.isLegacyDevice();
            ControllerConfig.defaultBufferSize = ControllerConfig.getChunkSize();
            ControllerConfig.channelMode = ControllerConfig.getReadAheadCount();
            ControllerConfig.baudRate = ControllerConfig.getBaudRate();
            ControllerConfig.swapped = ControllerConfig.isSpecialModel();
            ControllerConfig.filterMode = ControllerConfig.getFilterMode();
            ControllerConfig.decoderFlags = ControllerConfig.getDecoderFlags();
            ControllerConfig.audioSource = ControllerConfig.getAudioSource();

            // Here the recording restart comes first, followed by volume, transmitter, stateByte
            // and decoder; applyConfig runs the same steps with the restart last. All five read
            // the fields set just above.
            ControllerConfig.restartReceiver();
            ControllerConfig.applyStreamVolume();
            ControllerConfig.updateStateByte();
            ControllerConfig.prepareReceiver();
            ControllerConfig.resetTransmitter();
        }

        // Catches an activate() that arrived during the reload, before the first probe. The saved
        // settings are re-applied, so the reload is undone before the error is reported.
        if (active) {
            enabled = false;
            // applyConfig restores the saved settings and pushes them to the hardware before the
            // error is reported, so the listener hears of the interruption only after the old
            // settings are back in force. Every later INTERRUPTED and PHONE_NOT_SUPPORTED exit
            // uses the same call with the same twelve values.
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }

        // Four checks of the current configuration: volume boost reset, toggled, left as is, and
        // toggled back. These are the 4 baseSteps. A true awaitPattern() counts as a pass here, as
        // everywhere in this method. On a pass the run completes with (true, null) and an empty
        // lastMessage, without any search.
        connectionState.resetVolumeBoost();
        if (awaitPattern()) {
            enabled = false;
            lastMessage = "";
            // true marks a pass on the configuration already in force. No result string is built,
            // and the last* copies and ready keep whatever they held before the run.
            callback.onAutoConfigCompleted(true, null);
            return;
        }
        // Checked after every failed probe. activate() makes the blocked probe return false, so
        // only this test separates an interruption from an ordinary miss.
        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        // A tick is counted only after a failed check that was not interrupted; a pass returns
        // before reaching it.
        progress += 1;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        // First toggle, so the second check runs with the boost flipped away from the reset state
        // of the first.
        connectionState.toggleVolumeBoost();
        if (awaitPattern()) {
            enabled = false;
            lastMessage = "";
            callback.onAutoConfigCompleted(true, null);
            return;
        }
        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        progress += 1;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        if (awaitPattern()) {
            enabled = false;
            lastMessage = "";
            callback.onAutoConfigCompleted(true, null);
            return;
        }
        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        progress += 1;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        connectionState.toggleVolumeBoost();
        if (awaitPattern()) {
            enabled = false;
            lastMessage = "";
            callback.onAutoConfigCompleted(true, null);
            return;
        }
        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        // The boost is reset once more before the search, so every later candidate runs with it in
        // the reset state; the tick for the fourth check follows.
        connectionState.resetVolumeBoost();
        progress += 1;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


        // Baseline for the search: ratio 3000, baudRate 2000, NORMAL filter and audio source 1. The
        // delay phases overwrite the two delay fields later.
        ControllerConfig.paused = false;
        // The channel search runs only at ratio 3000. 11025 is tried later, and only for keys at
        // or above 070963.
        ControllerConfig.ratio = 3000;
        ControllerConfig.gain = 0;
        ControllerConfig.step = 0;
        ControllerConfig.inverted = false;
        // Both delay values start at 100 for the channel search, and the delay sweeps replace them
        // afterwards.
        ControllerConfig.defaultBufferSize = 100;
        ControllerConfig.channelMode = 100;
        ControllerConfig.baudRate = 2000;
        ControllerConfig.swapped = false;
        ControllerConfig.filterMode = SwipeAudioDecoder.FilterMode.NORMAL;
        ControllerConfig.decoderFlags = 0;
        ControllerConfig.audioSource = 1;
        // Stops recording, then starts it again only when EmvSwipeController.autoConfigActive is
        // false.
        restartReceiver();

        // applyConfig calls restartReceiver again, so recording is cycled twice here.
        // prepareReceiver and each restart each sleep at least 200 ms, so the baseline blocks for
        // at least 600 ms.
        applyConfig(ControllerConfig.paused, ControllerConfig.ratio, ControllerConfig.gain, ControllerConfig.step, ControllerConfig.inverted, ControllerConfig.defaultBufferSize, ControllerConfig.channelMode, ControllerConfig.baudRate, ControllerConfig.swapped, ControllerConfig.filterMode, ControllerConfig.decoderFlags, ControllerConfig.audioSource);

        // A single flag reused by the channel and delay phases; the delay phase clears it again
        // before its own sweeps.
        boolean passed = false;
        // Tries step 0, 2 and 4 against each audio source (6, then 1), and tries swapped true only
        // on legacy vendors. A pass breaks out while step, swapped and audioSource still hold the
        // passing values, and later phases build on them.
        searchLoop:
        while (ControllerConfig.step < 5 && !cancelled) {
            // Volume depends only on step, so it is applied once per step value rather than once
            // per pair.
            applyStreamVolume();
            for (int swappedId = 0; swappedId < ControllerConfig.boolOptions.length; swappedId++) {
                // Index 1 stands for swapped = true. Unless isLegacyVendorDevice holds it is
                // skipped, so most devices make one swap pass per step with swapped false, which
                // the assignment below still writes.
                if (swappedId == 1 && !isLegacyVendorDevice) {
                    continue;
                }
                // boolOptions[0] is false, so every device's first pass runs unswapped.
                ControllerConfig.swapped = ControllerConfig.boolOptions[swappedId];
                // stateByte depends on swapped, so it is recomputed once per swap pass, before any
                // source in that pass is probed.
                updateStateByte();
                for (int sourceId = 0; sourceId < ControllerConfig.audioSources.length; sourceId++) {
                    ControllerConfig.audioSource = ControllerConfig.audioSources[sourceId];
                    // The transmitter is reset after each new audio source is stored, before the
                    // interrupt check and the probe.
                    resetTransmitter();
                    if (active) {
                        enabled = false;
                        applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                        callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                        return;
                    }

                    // Each candidate starts from NORMAL with decoderFlags 0, so a decoder setting
                    // applied for a previous pair does not carry over.
                    ControllerConfig.filterMode = SwipeAudioDecoder.FilterMode.NORMAL;
                    ControllerConfig.decoderFlags = 0;
                    // Re-initialises the decoder with the reset filter and flags, then sleeps 200
                    // ms before capture starts.
                    prepareReceiver();

                    // Audio is captured while the check runs. On a pass the capture is ended and
                    // its samples are dropped.
                    audioRouteHandler.beginCapture();
                    if (awaitPattern()) {
                        passed = true;
                        audioRouteHandler.endCapture();
                        // The labelled break leaves all three loops at once and skips the step
                        // increment, so step, swapped and audioSource keep the passing values.
                        break searchLoop;
                    }
                    // Only the offline trials on devices where isSonyDevice holds read these
                    // samples.
                    short[] inputSamples = audioRouteHandler.endCapture();
                    if (active) {
                        enabled = false;
                        applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                        callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                        return;
                    }
                    // One tick per failed pair. A plain device has 3 steps × 2 sources = 6 pairs,
                    // so a full miss adds 6 ticks, matching channelSteps.
                    progress += 1;
                    callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

                    // On Sony devices the captured samples are decoded offline at 44100 Hz with
                    // three filter and buffer pairs. Only a decode that matches is applied and
                    // then checked live.
                    if (isSonyDevice) {
                        // Each trial builds a fresh decoder fed the same captured samples, so no
                        // decoder state carries from one trial to the next. Only the filter and
                        // flag arguments differ across the three trials, and baudRate is still the
                        // baseline 2000 during this phase.
                        SwipeAudioDecoder decoder = new SwipeAudioDecoder(SwipeAudioDecoder.EndCondition.SILENCE, baudRate, 44100, SwipeAudioDecoder.FilterMode.NORMAL, null, 34);
                        // A clean offline decode is not a pass on its own: its settings are
                        // applied and must then pass a live awaitPattern().
                        if (verifyFrames(decoder, inputSamples)) {
                            // These two assignments mirror the trial decoder's filter and flag
                            // arguments, so the live check runs with exactly what decoded offline.
                            ControllerConfig.filterMode = SwipeAudioDecoder.FilterMode.NORMAL;
                            ControllerConfig.decoderFlags = 34;
                            prepareReceiver();
                            if (awaitPattern()) {
                                passed = true;
                                break searchLoop;
                            }
                        }
                        // Each trial ticks whether it failed offline or live. A fully failed pair
                        // on these devices therefore adds four ticks, one for the capture and
                        // three here, matching the × 4 in channelSteps.
                        progress += 1;
                        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


                        // Second trial: DiffNew2K with flags 0.
                        decoder = new SwipeAudioDecoder(SwipeAudioDecoder.EndCondition.SILENCE, baudRate, 44100, SwipeAudioDecoder.FilterMode.DiffNew2K, null, 0);
                        if (verifyFrames(decoder, inputSamples)) {
                            ControllerConfig.filterMode = SwipeAudioDecoder.FilterMode.DiffNew2K;
                            ControllerConfig.decoderFlags = 0;
                            prepareReceiver();
                            if (awaitPattern()) {
                                passed = true;
                                break searchLoop;
                            }
                        }
                        progress += 1;
                        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


                        // Third trial: DiffNew2K with flags 34. NORMAL with flags 0 needs no
                        // trial, because the live probe before the capture already ran with
                        // exactly that pair.
                        decoder = new SwipeAudioDecoder(SwipeAudioDecoder.EndCondition.SILENCE, baudRate, 44100, SwipeAudioDecoder.FilterMode.DiffNew2K, null, 34);
                        if (verifyFrames(decoder, inputSamples)) {
                            ControllerConfig.filterMode = SwipeAudioDecoder.FilterMode.DiffNew2K;
                            ControllerConfig.decoderFlags = 34;
                            prepareReceiver();
                            if (awaitPattern()) {
                                passed = true;
                                break searchLoop;
                            }
                        }
                        progress += 1;
                        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


                        // Interrupts are checked once after all three trials, so a set active
                        // stops the run only after the last trial of the pair.
                        if (active) {
                            enabled = false;
                            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                            return;
                        }
                    }
                }
            }
            // Reached after every pair of a step failed. If no step passes, step ends at 6; the
            // failing exit then restores the saved settings, so that value never stays in force.
            ControllerConfig.step += 2;
        }

        // Reached when the loop ends by a pass, by running out of steps, or by a cancel. An
        // interrupt is reported before the pass flag is looked at.
        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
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

        // A failed search is reported only after the pause. The saved settings are restored before
        // the error goes out.
        if (!passed) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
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
        // First sweep: four probes, moving channelMode while defaultBufferSize stays at 16.
        for (int i = 0; i < ControllerConfig.delayStepsB.length; i++) {
            // Only the static field changes before the probe. No apply, decoder or transmitter
            // call follows, so awaitPattern() runs with the rest of the state left by the channel
            // phase.
            ControllerConfig.channelMode = ControllerConfig.delayStepsB[i];
            if (active) {
                enabled = false;
                applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                return;
            }
            // A pass breaks before the tick, so the passing pair stays in both fields and the
            // later sweeps are skipped.
            if (awaitPattern()) {
                passed = true;
                break;
            }

            if (active) {
                enabled = false;
                applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                return;
            }
            progress += 1;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        }

        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!passed) {
            // Start of the second sweep: 4 + 6 + 4 = 14 of 30 on a plain device, however many
            // ticks the first sweep counted.
            progress = baseSteps + channelSteps + delayStepsB.length;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

            // channelMode returns to delayStepsB[0], which is 1, for the sweep over
            // defaultBufferSize.
            ControllerConfig.channelMode = ControllerConfig.delayStepsB[0];
            for (int i = 0; i < ControllerConfig.delayStepsA.length; i++) {
                ControllerConfig.defaultBufferSize = ControllerConfig.delayStepsA[i];
                if (active) {
                    enabled = false;
                    applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (awaitPattern()) {
                    passed = true;
                    break;
                }

                progress += 1;
                callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);
                if (active) {
                    enabled = false;
                    applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }

            }
        }

        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!passed) {
            // Start of the third sweep. delayStepsA.length * 2 is 8, so a plain device reports 4 +
            // 6 + 8 = 18 of 30, 60 percent.
            progress = baseSteps + channelSteps + ControllerConfig.delayStepsA.length * 2;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

            // Both arrays are indexed by i, so delayStepsA must be at least as long as
            // delayStepsB.
            for (int i = 0; i < ControllerConfig.delayStepsB.length; i++) {
                ControllerConfig.defaultBufferSize = delayStepsA[i];
                ControllerConfig.channelMode = delayStepsB[i];

                if (active) {
                    enabled = false;
                    applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (awaitPattern()) {
                    passed = true;
                    break;
                }

                progress += 1;
                callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);
                if (active) {
                    enabled = false;
                    applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }

            }
        }

        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }
        // All three sweeps failed. Although the channel search passed, the run ends as
        // PHONE_NOT_SUPPORTED with the saved settings restored.
        if (!passed) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.PHONE_NOT_SUPPORTED);
            return;
        }

        // Only when sessionKey compares at or above the hex value 070963 is the 11025 ratio tried,
        // with gain 0 and 1 at steps 0, 2 and 4. That is 6 ticks, which is offsetStepsB.
        if (compareUnsigned(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070963")) >= 0) {
            // Start of the ratio phase: 4 + 6 + 12 = 22 of 30 on a plain device, about 73.33
            // percent.
            progress = baseSteps + channelSteps + gainSteps;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            boolean success = false;
            // Every probe in this phase runs at 11025; only the stream volume is re-applied as
            // step changes.
            ControllerConfig.ratio = 11025;
            // Holds the step the channel search passed with. If no gain pass succeeds, this step
            // is put back along with gain 0 and ratio 3000.
            int savedInitialStep = ControllerConfig.step;
            // The step search restarts at 0 instead of at the step the channel search passed with.
            ControllerConfig.step = 0;
            while (ControllerConfig.step < 5) {
                applyStreamVolume();
                // gain is written before each probe with no apply call, as in the delay sweeps.
                for (int gainId = 0; gainId < ControllerConfig.gainOffsets.length; gainId++) {
                    ControllerConfig.gain = ControllerConfig.gainOffsets[gainId];
                    // A pass keeps ratio 11025 together with the passing gain and step.
                    if (awaitPattern()) {
                        success = true;
                        break;
                    }
                    if (active) {
                        enabled = false;
                        applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                        callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                        return;
                    }
                    // One tick per failed gain, up to six for the phase, matching offsetStepsB.
                    progress += 1;
                    callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

                }
                // success ends the step loop too. Otherwise step moves through 0, 2 and 4 and
                // stops at 6, which the failing branch below replaces.
                if (success) {
                    break;
                }
                ControllerConfig.step += 2;
            }
            if (!success) {
                ControllerConfig.gain = 0;
                ControllerConfig.ratio = 3000;
                ControllerConfig.step = savedInitialStep;
                // The restored step is pushed to the volume at once, since the loop left step at
                // 6.
                applyStreamVolume();
            }
        }

        // Tries the 4000 setting, swapping DiffNew2K for DiffNew4K to go with it.
        ControllerConfig.baudRate = 4000;
        // Only DiffNew2K is swapped; a NORMAL filter stays NORMAL at 4000.
        if (ControllerConfig.filterMode == SwipeAudioDecoder.FilterMode.DiffNew2K) {
            ControllerConfig.filterMode = SwipeAudioDecoder.FilterMode.DiffNew4K;
        }
        // For 4000 this sets stateByte to 0, or to 1 when swapped; the decoder is prepared
        // afterwards.
        updateStateByte();
        prepareReceiver();
        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }

        // 4 + 6 + 12 + 6 = 28 of 30 on a plain device, whether or not the ratio phase ran.
        progress = baseSteps + channelSteps + gainSteps + offsetStepsB;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

        // A pass keeps 4000, and a failure takes the else branch back to 2000.
        if (awaitPattern()) {
            // The tick for the 4000 check on the passing path, counted before the optional 7350
            // check.
            progress += 1;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);

            // Under the same sessionKey condition, a NORMAL 7350 setting is tried next. If it does
            // not pass, the 4000 setting and the earlier filter mode are put back.
            if (compareUnsigned(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070963")) >= 0) {
                // The filter in force here is NORMAL or DiffNew4K. The search sets only NORMAL or
                // DiffNew2K, and DiffNew2K was just swapped, so one of those two is what gets put
                // back on failure.
                SwipeAudioDecoder.FilterMode savedInitialFilterMode = ControllerConfig.filterMode;
                ControllerConfig.filterMode = SwipeAudioDecoder.FilterMode.NORMAL;
                // Any rate other than 2000 or 4000 gives stateByte 16, or 17 when swapped, so 7350
                // lands there.
                ControllerConfig.baudRate = 7350;
                prepareReceiver();
                updateStateByte();
                if (active) {
                    enabled = false;
                    applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                    callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                    return;
                }
                // A pass keeps NORMAL at 7350. A failure restores 4000 and the filter saved above,
                // then refreshes stateByte and the decoder.
                if (!awaitPattern()) {
                    ControllerConfig.filterMode = savedInitialFilterMode;
                    ControllerConfig.baudRate = 4000;
                    updateStateByte();
                    prepareReceiver();
                }
            }
        } else {
            // fall back to the 2000 setting
            if (ControllerConfig.filterMode == SwipeAudioDecoder.FilterMode.DiffNew4K) {
                ControllerConfig.filterMode = SwipeAudioDecoder.FilterMode.DiffNew2K;
            }
            // Every earlier pass in this run was found at 2000, so falling back here returns to a
            // rate that already passed.
            ControllerConfig.baudRate = 2000;
            updateStateByte();
            prepareReceiver();
            if (active) {
                enabled = false;
                applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
                callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
                return;
            }
            // The tick for the 4000 check on the failing path, matching the one on the passing
            // branch.
            progress += 1;
            callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);
        }
        if (active) {
            enabled = false;
            applyConfig(savedPaused, savedRatio, savedGain, savedStep, savedInverted, savedDefaultBufferSize, savedChannelMode, savedBaudRate, savedSwapped, savedFilterMode, savedDecoderFlags, savedAudioSource);
            callback.onAutoConfigError(EmvDefinitions.AutoConfigError.INTERRUPTED);
            return;
        }

        // Progress reaches totalSteps, exactly 100.0 percent, before the result is built.
        progress = baseSteps + channelSteps + gainSteps + offsetStepsB + finalSteps;
        callback.onAutoConfigProgressUpdate(100 * progress / (double)totalSteps);


        // Eight random bytes lead the plaintext, so two runs with the same settings give different
        // plaintext.
        byte[] randomBytes = new byte[8];

        // The no-argument Random picks its own seed, so these bytes differ from run to run.
        Random randomGenerator = new Random();
        randomGenerator.nextBytes(randomBytes);

        // Fields are joined in a fixed order, each followed by a comma; changing the order or
        // count changes the emitted format. ratio is a double, so it appears as 3000.0 or 11025.0,
        // and filterMode appears as its enum name.
        String commandHex = "";

        commandHex += (ControllerConfig.paused ? "1" : "0") + ",";
        commandHex += ControllerConfig.step + ",";
        commandHex += (ControllerConfig.swapped ? "1" : "0") + ",";
        commandHex += ControllerConfig.audioSource + ",";
        commandHex += ControllerConfig.defaultBufferSize + ",";
        commandHex += ControllerConfig.channelMode + ",";
        commandHex += ControllerConfig.ratio + ",";
        commandHex += ControllerConfig.gain + ",";
        commandHex += ControllerConfig.baudRate + ",";
        commandHex += ControllerConfig.filterMode + ",";
        commandHex += ControllerConfig.decoderFlags + ",";
        // The Build strings are added as reported, not uppercased, so the plaintext keeps the
        // device's own spelling.
        commandHex += Build.MANUFACTURER + ",";
        commandHex += Build.MODEL + ",";
        commandHex += Build.VERSION.RELEASE + ",";
        // The first eleven fields are in the order applyConfigString reads them, and it ignores
        // the device and version fields that follow.
        commandHex += "emvswipeapi-android-" + EmvSwipeController.getApiVersion() + ",";

        byte[] commandBytes = new byte[randomBytes.length + commandHex.length()];
        System.arraycopy(randomBytes, 0, commandBytes, 0, randomBytes.length);
        System.arraycopy(commandHex.getBytes(), 0, commandBytes, randomBytes.length, commandHex.length());

        // From here commandHex holds two hex characters per byte, and the eight random bytes fill
        // its first 16 characters.
        commandHex = CodecUtils.bytesToHex(commandBytes);
        // commandHex always has an even length, so this pads to whole 8-byte blocks with 1 to 8
        // bytes, each equal to the pad count. For example, 200 hex chars give 200 % 16 = 8 and 8 /
        // 2 = 4, so "04" is appended four times. A length divisible by 16 gets a full block of
        // "08".
        int unencryptedPaddingLen = 8 - (commandHex.length() % 16 / 2);
        for (int i = 0; i < unencryptedPaddingLen; i++) {
            // Each pad byte is written as "0" followed by the count, which works because the count
            // is a single digit from 1 to 8.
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
        mergedKey[16] = (byte) (Message.codeKey[0] ^ keyC[0]);
        mergedKey[17] = (byte) (Message.codeKey[1] ^ keyC[1]);
        mergedKey[18] = (byte) (Message.codeKey[2] ^ keyC[2]);
        mergedKey[19] = (byte) (Message.codeKey[3] ^ keyC[3]);
        mergedKey[20] = (byte) (Message.codeKey[4] ^ keyC[4]);
        mergedKey[21] = (byte) (Message.codeKey[5] ^ keyC[5]);
        mergedKey[22] = (byte) (Message.codeKey[6] ^ keyC[6]);
        mergedKey[23] = (byte) (Message.codeKey[7] ^ keyC[7]);
        // mergedKey is built from three pairs of 8-byte parts, so every array indexed above must
        // hold at least 8 bytes.
        commandHex = Crypto.encryptHex(commandHex, CodecUtils.bytesToHex(mergedKey));

        // Copies the accepted settings into the last* fields.
        ControllerConfig.lastPaused = ControllerConfig.paused;
        ControllerConfig.lastRate = ControllerConfig.ratio;
        ControllerConfig.lastGain = ControllerConfig.gain;
        ControllerConfig.lastStep = ControllerConfig.step;
        ControllerConfig.lastInverted = ControllerConfig.inverted;
        ControllerConfig.lastDefaultBufferSize = ControllerConfig.defaultBufferSize;
        ControllerConfig.lastChannelMode = ControllerConfig.channelMode;
        ControllerConfig.lastBaudRate = ControllerConfig.baudRate;
        ControllerConfig.lastSwapped = ControllerConfig.swapped;
        ControllerConfig.lastFilterMode = ControllerConfig.filterMode;
        ControllerConfig.lastDecoderFlags = ControllerConfig.decoderFlags;
        ControllerConfig.lastAudioSource = ControllerConfig.audioSource;
        // enabled is cleared and ready is set before the callback, so a reloadSettings call made
        // from the completion handler restores these accepted values.
        enabled = false;
        // ready makes the next run start from these settings.
        ready = true;
        // lastMessage and the callback carry the encrypted string; the early-pass path leaves
        // lastMessage empty instead.
        lastMessage = commandHex;
        // false marks a searched result, with the encrypted string as the second argument.
        callback.onAutoConfigCompleted(false, commandHex);
    }
	/**
	 * Derived from swapped and baudRate: 2000 gives 2 or 3, 4000 gives 0 or 1, and any other rate
	 * gives 16 or 17, with the higher value when swapped. updateStateByte and reloadSettings both
	 * write it.
	 */
	protected static byte stateByte;

	/**
	 * Outcome of the latest exchange. signalWaiters writes it, and awaitResponse and awaitSequence
	 * return it once their wait ends.
	 */
	protected static boolean initialized;
	protected static int auxSetting;

	/**
	 * The payload that awaitSequence sends through sendRawData, filled once in the static block
	 * below.
	 */
	protected static final byte[] sequenceBytes;
	static {
		// The array length fixes the payload at 254 bytes.
		sequenceBytes = new byte[254];
		// The loop fills values 1 to 254, so zero never appears. Values from 128 up wrap when cast
		// to byte, for example 200 becomes -56.
		for (int index = 0; index < sequenceBytes.length; index++) {
			sequenceBytes[index] = (byte) (index + 1);
		}
	}
	/**
	 * Monitor shared by the two await methods and signalWaiters; responseSignalled is read and
	 * written only while holding it.
	 */
	private static final Object configLock = new Object();
	/**
	 * Cleared before each request and set by signalWaiters. The wait loops test it, so a signal
	 * that arrives before the wait starts is not lost, and a spurious wakeup does not end the
	 * wait.
	 */
	private static boolean responseSignalled = false;

	/**
	 * Returns true only if at least one frame decodes and every decoded frame passes its checksum.
	 * Empty frames and frames starting with 'N' are skipped, so they neither count nor fail.
	 */
	protected static boolean verifyFrames(SwipeAudioDecoder decoder, short[] data) {
		// status stays true, so the result is decided by the empty check and the checksum loop.
		boolean status = true;
		byte[] output;
		// Frames are collected first and checked afterwards, so every sample reaches the decoder
		// before a checksum failure can return.
		List<byte[]> list = new ArrayList<byte[]>();
		for (int i = 0; i < data.length; i++) {
			// getData is read only after processSample reports true for a sample, and frames are
			// gathered in arrival order.
			if (decoder.processSample(data[i])) {
				output = decoder.getData();
				// The length test comes first, so output[0] is never read on an empty array.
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

		// No usable frame counts as a failure, so a capture of silence never verifies.
		if (list.size() == 0) {
			return false;
		}

		// The last byte of each frame is the checksum of the bytes before it
		for (int i = 0; i < list.size(); i++) {
			byte[] packet = list.get(i);
			// A frame has at least one byte here, since empty ones were skipped. For a five-byte
			// frame the first four bytes are checksummed and compared with the fifth; a one-byte
			// frame checks an empty array against its only byte.
			byte[] dataToCheck = new byte[packet.length - 1];
			System.arraycopy(packet, 0, dataToCheck, 0, dataToCheck.length);
			byte checksum = packet[packet.length - 1];
			// One mismatch fails the whole capture, even if earlier frames passed.
			if (Checksum.compute(dataToCheck) != checksum) {
				return false;
			}
		}

		return status;
	}

	/**
	 * Sets active before waking the probe with a false result. The blocked awaitResponse or
	 * awaitSequence then returns false, and runCalibration reaches its interrupt check with active
	 * already set. Outside a run the flag simply stays set until the next run clears it at its
	 * start.
	 */
	protected static void activate() {
		active = true;
		signalWaiters(false);
	}

	/**
	 * Decrypts a config string with a 24-byte key built from XOR-ed parts, drops the first 16
	 * characters and the trailing padding, and splits the plaintext on commas into eleven settings
	 * parsed into locals. Any failure in decryption, unpadding or parsing reports INPUT_INVALID
	 * through onError and returns with every field unchanged. On success each value goes to its
	 * live field and its last* copy, the hardware is updated unless
	 * EmvSwipeController.deviceActive is set, and ready is raised.
	 */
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
		configKey[16] = (byte)(Message.keyPart[0] ^ Command.keyPart[0]);
		configKey[17] = (byte)(Message.keyPart[1] ^ Command.keyPart[1]);
		configKey[18] = (byte)(Message.keyPart[2] ^ Command.keyPart[2]);
		configKey[19] = (byte)(Message.keyPart[3] ^ Command.keyPart[3]);
		configKey[20] = (byte)(Message.keyPart[4] ^ Command.keyPart[4]);
		configKey[21] = (byte)(Message.keyPart[5] ^ Command.keyPart[5]);
		configKey[22] = (byte)(Message.keyPart[6] ^ Command.keyPart[6]);
		configKey[23] = (byte)(Message.keyPart[7] ^ Command.keyPart[7]);

		String decryptedString = "";
		try {
			// Skip the 16-character prefix; the last two digits give the padding length in bytes
			decryptedString = Crypto.decrypt(configString, CodecUtils.bytesToHex(configKey));
			decryptedString = decryptedString.substring(16);
			// The last two characters are parsed as a decimal number: "04" gives 4, and then 4 × 2
			// = 8 hex characters are cut. A pair that is not decimal, such as "0A", throws into
			// the catch.
			int padLength = Integer.parseInt(decryptedString.substring(decryptedString.length() - 2, decryptedString.length()));
			// Counts above 8 are rejected. Any parse or substring failure lands in the catch and
			// reports INPUT_INVALID.
			if (padLength > 8) {
				callback.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
				return;
			}
			// A pad count longer than the remaining text makes substring throw, which the catch
			// reports as INPUT_INVALID.
			decryptedString = decryptedString.substring(0, decryptedString.length() - padLength * 2);
			// The unpadded hex is turned back into bytes and then into a String with the platform
			// default charset.
			decryptedString = new String(CodecUtils.hexToBytes(decryptedString));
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
		int newBaudRate = 0;
		boolean newSwapped = false;
		SwipeAudioDecoder.FilterMode newFilterMode = null;
		int newDecoderFlags = 0;
		int newAudioSource = 0;
		// Fields in order: paused (0/1), step, swapped (0/1), audio source, default buffer size,
		// channel mode, ratio, gain, baud rate, filter mode name, decoder flags. Fields past the
		// eleventh are ignored.
		String[] configValues = decryptedString.split(",");
		// String.split drops trailing empty strings, so text ending in commas counts only its
		// filled fields. Fewer than eleven fields fails before any parse.
		if (configValues.length < 11) {
			callback.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
			return;
		}

		// Values are parsed into locals first, so a bad field returns before any live setting
		// changes.
		try {
			// paused and swapped accept only 0 or 1. Any other number reports INPUT_INVALID and
			// returns before anything is stored.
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
			
			// The other numeric fields are accepted as parsed; only a parse failure rejects them.
			newAudioSource = Integer.parseInt(configValues[3]);
			newDefaultBufferSize = Integer.parseInt(configValues[4]);			
			newChannelMode = Integer.parseInt(configValues[5]);			
			// ratio is parsed as a double, so "3000" and "3000.0" both give 3000, the second being
			// the form runCalibration writes.
			newRatio = Double.parseDouble(configValues[6]);
			newGain = Integer.parseInt(configValues[7]);
			newBaudRate = Integer.parseInt(configValues[8]);
			
			// An unknown mode name falls back to NORMAL rather than failing.
			if (configValues[9].equals("NORMAL"))
				newFilterMode = SwipeAudioDecoder.FilterMode.NORMAL;
			else if (configValues[9].equals("DiffNew2K"))
				newFilterMode = SwipeAudioDecoder.FilterMode.DiffNew2K;
			else if (configValues[9].equals("DiffNew4K"))
				newFilterMode = SwipeAudioDecoder.FilterMode.DiffNew4K;
			else
				newFilterMode = SwipeAudioDecoder.FilterMode.NORMAL;
			
			newDecoderFlags = Integer.parseInt(configValues[10]);			
		} catch (Exception e) {
			callback.onError(EmvDefinitions.ErrorState.INPUT_INVALID, "");
			return;
		}

		// Each value goes to both the live field and its copy, which reloadSettings reads back.
		// inverted is always reset to false here.
		lastPaused = newPaused;
		paused = newPaused;
		lastRate = newRatio;
		ratio = newRatio;
		lastGain = newGain;
		gain = newGain;
		lastStep = newStep;
		step = newStep;
		lastInverted = newInverted;
		inverted = newInverted;
		lastDefaultBufferSize = newDefaultBufferSize;
		defaultBufferSize = newDefaultBufferSize;
		lastChannelMode = newChannelMode;
		channelMode = newChannelMode;
		lastBaudRate = newBaudRate;
		baudRate = newBaudRate;
		lastSwapped = newSwapped;
		swapped = newSwapped;
		lastFilterMode = newFilterMode;
		filterMode = newFilterMode;
		lastDecoderFlags = newDecoderFlags;
		decoderFlags = newDecoderFlags;
		lastAudioSource = newAudioSource;
		audioSource = newAudioSource;

		// While the device is active, the values are only stored; the audio hardware is not
		// reconfigured.
		if (!EmvSwipeController.deviceActive) {
			// The same five steps in the same order as applyConfig: volume, transmitter reset,
			// stateByte, decoder, recording restart.
			applyStreamVolume();
			resetTransmitter();
			updateStateByte();
			prepareReceiver();
			restartReceiver();
		}

		// Stores the string as received, still encrypted.
		lastMessage = configString;
		// Set even when the hardware step was skipped, so a later reloadSettings restores these
		// values.
		ready = true;
	}

	/**
	 * Writes all twelve live fields and pushes them to the audio hardware. runCalibration uses it
	 * for the search baseline and to put the saved settings back on every failing exit. It leaves
	 * the last* copies alone, so after a failed run they still hold the previously accepted
	 * configuration.
	 */
	private static void applyConfig(boolean newPaused, double newRatio, int newGain, int newStep, boolean newInverted,
			int newDefaultBufferSize, int newChannelMode, int newBaudRate, boolean newSwapped, SwipeAudioDecoder.FilterMode newFilterMode,
			int newDecoderFlags, int newAudioSource) {
		paused = newPaused;
		ratio = newRatio;
		gain = newGain;
		step = newStep;
		inverted = newInverted;
		defaultBufferSize = newDefaultBufferSize;
		channelMode = newChannelMode;
		baudRate = newBaudRate;
		swapped = newSwapped;
		filterMode = newFilterMode;
		decoderFlags = newDecoderFlags;
		audioSource = newAudioSource;

		// Order matters: volume, then transmitter reset, then stateByte, then decoder init, then
		// the recording restart.
		applyStreamVolume();
		resetTransmitter();
		updateStateByte();
		prepareReceiver();
		restartReceiver();
	}

	/**
	 * Sends one status request and blocks until signalWaiters reports a result, then returns that
	 * result. A failed send returns false at once without waiting.
	 */
	protected static boolean awaitResponse() {
		// Cleared before sending so that only an error seen during this exchange raises cancelled.
		audioRouteHandler.deviceErrorSeen = false;
		// Reset under the lock, before the request goes out, so a signal left from an earlier
		// exchange cannot end this wait early.
		synchronized (configLock) { responseSignalled = false; }
		// If the request cannot be sent, this returns at once without waiting.
		if (!callback.requestStatus())
			return false;
		// There is no timeout. The thread waits until signalWaiters runs or until it is
		// interrupted; an interrupt prints the trace, leaves the wait and returns whatever
		// initialized holds.
		synchronized (configLock) {
			try {
				while (!responseSignalled) {
					configLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A device error cancels the channel search, but the exchange result is still returned as
		// it is.
		if (audioRouteHandler.deviceErrorSeen) {
			cancelled = true;
		}
		// Set by signalWaiters, which also ends the wait.
		return initialized;
	}

	/**
	 * The same exchange as awaitResponse, except that it sends sequenceBytes through sendRawData
	 * instead of a status request.
	 */
	protected static boolean awaitSequence() {
		audioRouteHandler.deviceErrorSeen = false;
		synchronized (configLock) { responseSignalled = false; }
		// A failed send returns false without waiting, as in awaitResponse.
		if (!callback.sendRawData(sequenceBytes))
			return false;
		synchronized (configLock) {
			try {
				while (!responseSignalled) {
					configLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (audioRouteHandler.deviceErrorSeen) {
			cancelled = true;
		}
		return initialized;
	}

	/**
	 * Returns true only if every exchange in the chosen series returns true, stopping at the first
	 * false. A known key below 070C64 uses five status responses, and any other known key uses
	 * five raw sequences. With no key yet, one status response comes first, so the raw-sequence
	 * path then makes six exchanges in all.
	 */
	protected static boolean awaitPattern() {
		// With no key yet, the first response obtains it. Four more responses follow, five in all,
		// or else five sequences.
		if (EmvSwipeController.sessionKey == null) {
			if (awaitResponse()) {
				// compareUnsigned orders by unsigned bytes, so this splits keys below 07 0C 64
				// from the rest.
				if (compareUnsigned(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070C64")) < 0) {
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
				// Reached only when every exchange in the chosen branch returned true.
				return true;
			}
			// A failed first response fails the check with no further exchanges.
			return false;
		}
		else if (compareUnsigned(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070C64")) < 0) {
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

	/**
	 * Called with the outcome of an exchange. It records the outcome in initialized and wakes the
	 * thread blocked in awaitResponse or awaitSequence; activate() calls it with false to abort
	 * such a wait.
	 */
	protected static void signalWaiters(boolean toneInitialized) {
		// Written before notify so the woken waiter reads this exchange's result.
		initialized = toneInitialized;
		synchronized (configLock) {
			// notify wakes one waiter; callers are expected to wait one at a time.
			responseSignalled = true;
			configLock.notify();
		}
	}

	/**
	 * Sets the music stream to its maximum minus step, passing 0 as the flags, so no volume UI is
	 * shown.
	 */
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
			// Example: swapped with baudRate 2000 gives 3, the unswapped value 2 plus one.
			if (baudRate == 2000) {
				stateByte = 3;
			}
			else if (baudRate == 4000) {
				stateByte = 1;
			}
			else {
				// Any rate other than 2000 and 4000, including 7350, takes this branch.
				stateByte = 17;
			}
		}
		else {
			if (baudRate == 2000) {
				stateByte = 2;
			}
			else if (baudRate == 4000) {
				stateByte = 0;
			}
			else {
				stateByte = 16;
			}
		}
	}

	/**
	 * Re-initialises the receiver's decoder and then sleeps 200 ms on the calling thread; an
	 * interrupt only prints the trace.
	 */
	private static void prepareReceiver() {
		audioRouteHandler.initDecoder();
		try {
			// Gives the decoder 200 ms before recording is restarted.
			Thread.sleep(200);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Stops recording and waits 200 ms. Unless auto-config is active it then starts recording and
	 * waits another 200 ms, so one call blocks for 200 or 400 ms.
	 */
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

	/**
	 * Chooses the live settings from the table getters or the last* copies, caps ratio and
	 * baudRate for low keys, and recomputes stateByte. It writes fields only and calls nothing on
	 * the audio hardware.
	 */
	protected static void reloadSettings(boolean fromCache) {
		// While enabled is set, settings are left untouched.
		if (enabled) {
			return;
		}

		// Stored defaults are used before any config string is applied, or when asked for.
		// Otherwise the last applied config is restored.
		if (!ready || fromCache) {
			paused = loadPaused();
			ratio = getSampleRate();
			gain = getInputMode();
			step = getVolumeStep();
			inverted = isLegacyDevice();
			defaultBufferSize = getChunkSize();
			channelMode = getReadAheadCount();
			baudRate = getBaudRate();
			swapped = isSpecialModel();
			filterMode = getFilterMode();
			decoderFlags = getDecoderFlags();
			audioSource = getAudioSource();
		}
		else {
			// Restores exactly what the last accepted configuration wrote.
			paused = lastPaused;
			ratio = ControllerConfig.lastRate;
			gain = lastGain;
			step = lastStep;
			inverted = lastInverted;
			defaultBufferSize = lastDefaultBufferSize;
			channelMode = lastChannelMode;
			baudRate = lastBaudRate;
			swapped = lastSwapped;
			filterMode = lastFilterMode;
			decoderFlags = lastDecoderFlags;
			audioSource = lastAudioSource;
		}

		// A null key compares as lower, so it also takes this branch. On the listed models the
		// override is skipped.
		if (compareUnsigned(EmvSwipeController.sessionKey, CodecUtils.hexToBytes("070963")) < 0 && !Build.MODEL.equalsIgnoreCase("Coolpad8720Q") && !Build.MODEL.equalsIgnoreCase("8720") && !Build.MODEL.equalsIgnoreCase("GN9000")) {
			// Example: a swapped device with baudRate 7350 and a key below 070963 ends with ratio
			// 3000, baudRate 4000 and stateByte 1.
			ratio = 3000;
			if (baudRate > 4000) {
				baudRate = 4000;
			}
		}

		// Computed after the baudRate cap so the state byte reflects the capped value.
		if (swapped) {
			if (baudRate == 2000)
				stateByte = 3;
			else if (baudRate == 4000)
				stateByte = 1;
			else 
				stateByte = 17;
		}
		else {
			if (baudRate == 2000)
				stateByte = 2;
			else if (baudRate == 4000)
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
		// Equal bytes over key1's length give 0, so a key1 that is a prefix of key2 compares as
		// equal.
		for (int i = 0; i < key1.length; i++) {
			// & 0xff turns a negative byte such as (byte) 0xFF into 255, so bytes above 127 sort
			// above lower ones.
			if ((key1[i] & 0xff) > (key2[i] & 0xff)) {
				return 1;
			}
			else if ((key1[i] & 0xff) < (key2[i] & 0xff)) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Always false, so the table default never starts paused.
	 */
	private static boolean loadPaused() {
		return false;
	}
	/**
	 * Master override for the table getters. While it is true each getter returns a fixed value
	 * without reading the device lists, for example 16 from getChunkSize, 7350 from getBaudRate
	 * and 1 from getAudioSource.
	 */
	private static boolean disabled = false;
    /**
     * Read by getSampleRate and getBaudRate only for models that no list matches, where it moves
     * them to 3000 and 2000 respectively.
     */
    private static boolean altFlag = false;

    /**
     * Computed once, when the class is initialised, so the result never changes for the life of
     * the process. The manufacturer is compared without regard to case. The model is matched by
     * substring, so any regional suffix on the code still matches.
     */
    private static final boolean isSamsungGalaxyS6Edge = ControllerConfig.manufacturerUpper
                .equalsIgnoreCase("Samsung") && ControllerConfig.modelUpper.contains("SM-G920");
    /**
     * Read by getInputMode, giving mode 1; by getBaudRate, giving 4000; and by getVolumeStep,
     * giving code 1.
     */
    private static final boolean isSamsungGalaxyTab10 = ControllerConfig.manufacturerUpper
                .equalsIgnoreCase("Samsung") && (ControllerConfig.modelUpper.contains("GT-P7500")
                || ControllerConfig.modelUpper.contains("GT-P7510") || ControllerConfig.modelUpper.contains("SCH-I905"));
    /**
     * Read by getInputMode, giving mode 1, and by getAudioSource, giving source 6.
     */
    private static final boolean isSamsungGalaxyTab = ControllerConfig.manufacturerUpper
                .equalsIgnoreCase("Samsung") && (ControllerConfig.modelUpper.contains("GT-P5100")
                || ControllerConfig.modelUpper.contains("GT-P5110") || ControllerConfig.modelUpper.contains("GT-P5113")
                || ControllerConfig.modelUpper.contains("SCH-I915"));
    /**
     * A plain substring test, so any model containing "N900", for example "SM-N9005", counts as
     * this device.
     */
    private static final boolean isSamsungN900 = ControllerConfig.manufacturerUpper
                .equalsIgnoreCase("Samsung") && (ControllerConfig.modelUpper.contains("N900"));
    /**
     * Read by getSampleRate, getReadAheadCount, getBaudRate, getVolumeStep and getAudioSource.
     */
    private static final boolean isSamsungSmN910 = ControllerConfig.manufacturerUpper
                .equalsIgnoreCase("Samsung") && (ControllerConfig.modelUpper.contains("SM-N910"));
    /**
     * Gives 3000 in getSampleRate, 50 in getChunkSize, 4000 in getBaudRate and code 6 in
     * getVolumeStep.
     */
    private static final boolean isSamsungSmG928 = ControllerConfig.manufacturerUpper
            .equalsIgnoreCase("Samsung") && (ControllerConfig.modelUpper.contains("SM-G928"));
    /**
     * True only when the manufacturer is Sony and the model contains one of these codes. The same
     * code under another manufacturer does not match.
     */
    private static final boolean isSonyC6902Family = (ControllerConfig.manufacturerUpper
            .equalsIgnoreCase("Sony") && (ControllerConfig.modelUpper.contains("C6902")
            || ControllerConfig.modelUpper.contains("L39")
            || ControllerConfig.modelUpper.contains("C6906")
            || ControllerConfig.modelUpper.contains("C6903")
            || ControllerConfig.modelUpper.contains("C6943")
            || ControllerConfig.modelUpper.contains("SO-01F")));

    /**
     * The order of the checks sets precedence. The disabled flag wins over the device list, and
     * the device list wins over altFlag.
     */
    private static double getSampleRate() {
        // Only two results are possible, 3000 and 11025. Listed names must match whole, ignoring
        // case, while the family flags and the final contains test match by substring.
        double sampleRate;
        // When disabled, every device gets 11025, including the listed ones.
        if (disabled) {
            sampleRate = 11025.0;
        }
        else if (
            android.os.Build.MODEL.equalsIgnoreCase("5860E")
            || android.os.Build.MODEL.equalsIgnoreCase("7260A")
            || android.os.Build.MODEL.equalsIgnoreCase("along82_tb_jb5")
            || android.os.Build.MODEL.equalsIgnoreCase("C6603")
            || android.os.Build.MODEL.equalsIgnoreCase("C771")
            || android.os.Build.MODEL.equalsIgnoreCase("Che1-CL10")
            || android.os.Build.MODEL.equalsIgnoreCase("Che1-CL20")
            || android.os.Build.MODEL.equalsIgnoreCase("Coolpad 7290")
            || android.os.Build.MODEL.equalsIgnoreCase("Coolpad 8017")
            || android.os.Build.MODEL.equalsIgnoreCase("Coolpad 8970L")
            || android.os.Build.MODEL.equalsIgnoreCase("DROID X2")
            || android.os.Build.MODEL.equalsIgnoreCase("E5670")
            || android.os.Build.MODEL.equalsIgnoreCase("F-05E")
            || android.os.Build.MODEL.equalsIgnoreCase("GN151")
            || android.os.Build.MODEL.equalsIgnoreCase("GN800")
            || android.os.Build.MODEL.equalsIgnoreCase("GT-I8160")
            || android.os.Build.MODEL.equalsIgnoreCase("GT-I8250")
            || android.os.Build.MODEL.equalsIgnoreCase("GT-I9208")
            || android.os.Build.MODEL.equalsIgnoreCase("GT-S6102")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC6435LVW")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC 5088")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC 603e")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC 7088")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC M8St")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC One S")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC One X")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC Z560e")
            || android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00")
            || android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00")
            || android.os.Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06")
            || android.os.Build.MODEL.equalsIgnoreCase("HUAWEI T8300")
            || android.os.Build.MODEL.equalsIgnoreCase("HUAWEI U8815")
            || android.os.Build.MODEL.equalsIgnoreCase("HUAWEI U8825D")
            || android.os.Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151")
            || android.os.Build.MODEL.equalsIgnoreCase("HUAWEI-M835")
            || android.os.Build.MODEL.equalsIgnoreCase("Huawei-U8665")
            || android.os.Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3")
            || android.os.Build.MODEL.equalsIgnoreCase("K-Touch U81t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A298t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A320t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A360")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A65")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A690")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A710e")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A765e")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A788t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A828t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo K30-T")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo K800")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo K860")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo S850t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo S880i")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo S899T")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo S930")
            || android.os.Build.MODEL.equalsIgnoreCase("LG-F240L")
            || android.os.Build.MODEL.equalsIgnoreCase("LT18i")
            || android.os.Build.MODEL.equalsIgnoreCase("LT22i")
            || android.os.Build.MODEL.equalsIgnoreCase("MI 2S")
            || android.os.Build.MODEL.equalsIgnoreCase("MI 2SC")
            || android.os.Build.MODEL.equalsIgnoreCase("MOTWX435KT")
            || android.os.Build.MODEL.equalsIgnoreCase("Mswipe")
            || android.os.Build.MODEL.equalsIgnoreCase("MT620")
            || android.os.Build.MODEL.equalsIgnoreCase("MT865")
            || android.os.Build.MODEL.equalsIgnoreCase("MX4 Pro")
            || android.os.Build.MODEL.equalsIgnoreCase("MyPhone Rio Craze 3G")
            || android.os.Build.MODEL.equalsIgnoreCase("PAP3400DUO")
            || android.os.Build.MODEL.equalsIgnoreCase("Prism")
            || android.os.Build.MODEL.equalsIgnoreCase("R819T")
            || android.os.Build.MODEL.equalsIgnoreCase("SGH-T679")
            || android.os.Build.MODEL.equalsIgnoreCase("SM-T111M")
            || android.os.Build.MODEL.equalsIgnoreCase("SM-T331")
            || android.os.Build.MODEL.equalsIgnoreCase("T9200")
            || android.os.Build.MODEL.equalsIgnoreCase("TC55")
            || android.os.Build.MODEL.equalsIgnoreCase("TCLW989")
            || android.os.Build.MODEL.equalsIgnoreCase("T-Mobile myTouch 3G Slide")
            || android.os.Build.MODEL.equalsIgnoreCase("TOOKY T1982")
            || android.os.Build.MODEL.equalsIgnoreCase("U8510")
            || android.os.Build.MODEL.equalsIgnoreCase("U9500")
            || android.os.Build.MODEL.equalsIgnoreCase("vivo S7t")
            || android.os.Build.MODEL.equalsIgnoreCase("vivo X710L")
            || android.os.Build.MODEL.equalsIgnoreCase("vivo Y1")
            || android.os.Build.MODEL.equalsIgnoreCase("vivo Y15T")
            || android.os.Build.MODEL.equalsIgnoreCase("XT882")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE Grand S")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE N9120")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE Q505T")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE Q705U")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE U788+")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE U807")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE U817")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE U880F1")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE U880s")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE U970")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE V988")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE-T U812")
            || android.os.Build.MODEL.equalsIgnoreCase("V.35")
            || android.os.Build.MODEL.equalsIgnoreCase("XT1008")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC 8088")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC M8Sw")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC M9pw")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC D826d")
            || android.os.Build.MODEL.equalsIgnoreCase("YQ601")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo Z90-7")
            || android.os.Build.MODEL.equalsIgnoreCase("8681-M02")
            || android.os.Build.MODEL.equalsIgnoreCase("PRO 5")
            || android.os.Build.MODEL.equalsIgnoreCase("ASUS_Z007")
            || android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A2010-a")
            || android.os.Build.MODEL.equalsIgnoreCase("HUAWEI TAG-AL00")
            || android.os.Build.MODEL.equalsIgnoreCase("LG-H860")
            || android.os.Build.MODEL.equalsIgnoreCase("ZUK Z2131")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC M10u")
            || android.os.Build.MODEL.equalsIgnoreCase("GN8003")
            || android.os.Build.MODEL.equalsIgnoreCase("MX6")
            || android.os.Build.MODEL.equalsIgnoreCase("M1 E")
            || android.os.Build.MODEL.equalsIgnoreCase("LG-F600L")
            || android.os.Build.MODEL.equalsIgnoreCase("Redmi Pro")
            || android.os.Build.MODEL.equalsIgnoreCase("MI MAX")
            || android.os.Build.MODEL.equalsIgnoreCase("Redmi Note 4")
            || android.os.Build.MODEL.equalsIgnoreCase("SM-T713")
            || android.os.Build.MODEL.equalsIgnoreCase("PRO 6s")
            || android.os.Build.MODEL.equalsIgnoreCase("Pixel XL")
            || android.os.Build.MODEL.equalsIgnoreCase("Pixel")
            || android.os.Build.MODEL.equalsIgnoreCase("DX686")
            || android.os.Build.MODEL.equalsIgnoreCase("LF5017")
            || android.os.Build.MODEL.equalsIgnoreCase("SM-G955N")
            || android.os.Build.MODEL.equalsIgnoreCase("SM-G950N")
            || android.os.Build.MODEL.equalsIgnoreCase("LG-SU660")
            || android.os.Build.MODEL.equalsIgnoreCase("IM-100S")
            || android.os.Build.MODEL.equalsIgnoreCase("LG-F240S")
            || android.os.Build.MODEL.equalsIgnoreCase("LG-F650S")
            || android.os.Build.MODEL.equalsIgnoreCase("LG-F200S")
            || android.os.Build.MODEL.equalsIgnoreCase("LGM-K121S")
            || android.os.Build.MODEL.equalsIgnoreCase("SHV-E140S")
            || android.os.Build.MODEL.equalsIgnoreCase("TG-L800S")
            || android.os.Build.MODEL.equalsIgnoreCase("LG-F510S")
            || android.os.Build.MODEL.equalsIgnoreCase("IM-A900S")
            || android.os.Build.MODEL.equalsIgnoreCase("SHV-E120S")
            || android.os.Build.MODEL.equalsIgnoreCase("SM-A710S")
            || android.os.Build.MODEL.equalsIgnoreCase("IM-A760S")
            || android.os.Build.MODEL.equalsIgnoreCase("SM-J500N0")
            || isSamsungGalaxyS6Edge
            || isSamsungN900
            || isSamsungSmN910
            || isSonyC6902Family
            || isSamsungSmG928
            || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D")
            ) {

            // Every device in the list above gets 3000, whatever altFlag says.
            sampleRate = 3000;
        }

        else {
            // altFlag is only consulted for devices that matched nothing in the list. It lets an
            // unlisted device use the same 3000 rate as the listed ones.
            if (altFlag) {
                sampleRate = 3000.0;
            }
            else {
                // This is the default for an unlisted device with neither flag set.
                sampleRate = 11025.0;
            }
        }

        return sampleRate;
    }

    /**
     * The disabled flag overrides the device list, so a listed model returns 0 when disabled is
     * set. Some models appear both here and in the sample-rate list, such as "GT-I8250" and "TOOKY
     * T1982". Those devices get both 3000 and mode 1.
     */
    private static int getInputMode() {
        // Two results are possible, 0 or 1. Most entries are exact names; the three family flags
        // match by substring, and one entry also needs a particular manufacturer string.
        int inputMode;

        // Checked first, so setting disabled also turns off mode 1 for every model listed below.
        if (disabled) {
            inputMode = 0;
        }
        else if (
            android.os.Build.MODEL.equalsIgnoreCase("A500")
            || android.os.Build.MODEL.equalsIgnoreCase("ADR6410LVW")
            || android.os.Build.MODEL.equalsIgnoreCase("Coolpad 5952")
            || android.os.Build.MODEL.equalsIgnoreCase("DROID2")
            || android.os.Build.MODEL.equalsIgnoreCase("F-05D")
            || android.os.Build.MODEL.equalsIgnoreCase("GHONG W100")
            || android.os.Build.MODEL.equalsIgnoreCase("GT-I8250")
            || android.os.Build.MODEL.equalsIgnoreCase("GT-S5360B")
            || android.os.Build.MODEL.equalsIgnoreCase("H30-C00")
            || android.os.Build.MODEL.equalsIgnoreCase("HM 1SW")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC 8060")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC M8t")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC_M8x")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC One")
            || android.os.Build.MODEL.equalsIgnoreCase("HTC X920e")
            || android.os.Build.MODEL.equalsIgnoreCase("Hyundai H6")
            || android.os.Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1")
            || android.os.Build.MODEL.equalsIgnoreCase("K-Touch U9")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A278t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A288t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A360t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A520")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A590")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo A820t")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo B6000-H")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo K900")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo P70")
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo S720")
            || android.os.Build.MODEL.equalsIgnoreCase("LG-P970")
            || android.os.Build.MODEL.equalsIgnoreCase("LT26i")
            || android.os.Build.MODEL.equalsIgnoreCase("LT28at")
            || android.os.Build.MODEL.equalsIgnoreCase("LT30at")
            || android.os.Build.MODEL.equalsIgnoreCase("M030")
            || android.os.Build.MODEL.equalsIgnoreCase("M031")
            || android.os.Build.MODEL.equalsIgnoreCase("MediaPad 7 Youth")
            || android.os.Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0")
            || android.os.Build.MODEL.equalsIgnoreCase("MI 4LTE")
            || android.os.Build.MODEL.equalsIgnoreCase("Milestone 2")
            || android.os.Build.MODEL.equalsIgnoreCase("MT680")
            || android.os.Build.MODEL.equalsIgnoreCase("R801")
            || android.os.Build.MODEL.equalsIgnoreCase("S36h")
            || android.os.Build.MODEL.equalsIgnoreCase("TOOKY T1982")
            || android.os.Build.MODEL.equalsIgnoreCase("VS840 4G")
            || android.os.Build.MODEL.equalsIgnoreCase("VS930 4G")
            || android.os.Build.MODEL.equalsIgnoreCase("VTAB1008")
            || android.os.Build.MODEL.equalsIgnoreCase("XM50t")
            || android.os.Build.MODEL.equalsIgnoreCase("ZTE U985")
            || android.os.Build.MODEL.equalsIgnoreCase("PMID705GTV")
            || android.os.Build.MODEL.equalsIgnoreCase("X800+")
            || (android.os.Build.MODEL.equalsIgnoreCase("KFFOWI") && android.os.Build.MANUFACTURER.equalsIgnoreCase("amzn"))
            || android.os.Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F")
            || isSamsungGalaxyTab10
            || isSamsungGalaxyTab
            || isSamsungGalaxyNote2
            ) {
            // Only two values come out of this method: 1 for a listed device, 0 otherwise.
            inputMode = 1;
        }
        else {
            inputMode = 0;
        }

        return inputMode;
    }

    /**
     * Returns 0 on both paths, whatever disabled holds.
     */
    private static int getFallbackMode() {
        if (disabled) {
            return 0;
        }
        return 0;
    }
    /**
     * Read only by the read-ahead fallback, so it affects only devices that no table below
     * matches.
     */
    private static boolean alternateMode = false;
    /**
     * Unlike the Samsung flags, this needs one of the four Motorola model names exactly, ignoring
     * case.
     */
    private static final boolean isMotorolaXt106x
            = manufacturerUpper.equalsIgnoreCase("motorola") && (
            modelUpper.equalsIgnoreCase("XT1063")
            || modelUpper.equalsIgnoreCase("XT1064")
            || modelUpper.equalsIgnoreCase("XT1068")
            || modelUpper.equalsIgnoreCase("XT1069")
    );

    /**
     * Only exact model names match, ignoring case. A device can be both legacy and in a chunk-size
     * table, as GT-S6102 is.
     */
    private static boolean isLegacyDevice() {
        if (disabled) {
            return false;
        }

        // Six exact names. A suffixed variant of any of them is not treated as legacy.
        return Build.MODEL.equalsIgnoreCase("GT-I8250")
                || Build.MODEL.equalsIgnoreCase("GT-S5820")
                || Build.MODEL.equalsIgnoreCase("GT-S6102")
                || Build.MODEL.equalsIgnoreCase("SPH-D600")
                || Build.MODEL.equalsIgnoreCase("SPH-M830")
                || Build.MODEL.equalsIgnoreCase("SPH-M950");
    }

    /**
     * Branches are tested top to bottom and the first match wins. A model listed in two branches
     * gets the value of the earlier one.
     */
    private static int getChunkSize() {
        if (disabled) {
            return 16;
        }

        // Matching ignores case but needs the whole name, so "Pixel" and "Pixel XL" each need
        // their own entry.
        if (Build.MODEL.equalsIgnoreCase("HTC 603e")
                || Build.MODEL.equalsIgnoreCase("2014817")
                || Build.MODEL.equalsIgnoreCase("DROID3")) {
            // Tested first, so a model here never reaches the later groups.
            return 100;
        } else if (Build.MODEL.equalsIgnoreCase("M578C")) {
            // Only one model gets 75.
            return 75;
        } else if (Build.MODEL.equalsIgnoreCase("C771")
                || Build.MODEL.equalsIgnoreCase("GT-S6102")
                || Build.MODEL.equalsIgnoreCase("HTC 9060")
                || Build.MODEL.equalsIgnoreCase("HTC D610t")
                || Build.MODEL.equalsIgnoreCase("HTC D816t")
                || Build.MODEL.equalsIgnoreCase("HTC D820u")
                || Build.MODEL.equalsIgnoreCase("HTC One")
                || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("Lenovo K900")
                || Build.MODEL.equalsIgnoreCase("M9")
                || Build.MODEL.equalsIgnoreCase("MT620")
                || Build.MODEL.equalsIgnoreCase("vivo X5V")
                || Build.MODEL.equalsIgnoreCase("ZTE-T U880")
                || Build.MODEL.equalsIgnoreCase("L823")
                || Build.MODEL.equalsIgnoreCase("SM-A8000")
                ||Build.MODEL.equalsIgnoreCase("2014011")
                || Build.MODEL.equalsIgnoreCase("HTC M8d")
                || Build.MODEL.equalsIgnoreCase("m2")
                || Build.MODEL.equalsIgnoreCase("SM-A5100")
                || Build.MODEL.equalsIgnoreCase("m3")
                || Build.MODEL.equalsIgnoreCase("Pixel XL")
                || Build.MODEL.equalsIgnoreCase("Pixel")
                || Build.MODEL.equalsIgnoreCase("SM-N920K")
                || isSamsungSmG928) {
            // isSamsungSmG928 is the only substring match in the 50 group.
            return 50;
        } else if (Build.MODEL.equalsIgnoreCase("vivo X1")
                || Build.MODEL.equalsIgnoreCase("M1")
                || Build.MODEL.equalsIgnoreCase("R833T")
                || Build.MODEL.equalsIgnoreCase("SCH-i889")
                || Build.MODEL.equalsIgnoreCase("SM-A700FD")
                || Build.MODEL.equalsIgnoreCase("SM-G5108Q")
                || Build.MODEL.equalsIgnoreCase("XT1032")
                || Build.MODEL.equalsIgnoreCase("XT1092")
                || Build.MODEL.equalsIgnoreCase("MotoE2")
                || Build.MODEL.equalsIgnoreCase("HTC M9pw")
                || Build.MODEL.equalsIgnoreCase("XT1079")
                || Build.MODEL.equalsIgnoreCase("MotoE2")
                || Build.MODEL.equalsIgnoreCase("MediaPad 10 Link+")
                || Build.MODEL.equalsIgnoreCase("SM-G9300")
                || Build.MODEL.equalsIgnoreCase("IM-100S")
                || Build.MODEL.equalsIgnoreCase("LG-F240S")
                || Build.MODEL.equalsIgnoreCase("LG-F650S")
                || Build.MODEL.equalsIgnoreCase("LG-F200S")
                || Build.MODEL.equalsIgnoreCase("LGM-K121S")
                || Build.MODEL.equalsIgnoreCase("SHV-E140S")
                || Build.MODEL.equalsIgnoreCase("TG-L800S")
                || isMotorolaXt106x) {
            // isMotorolaXt106x uses exact names too, so every test in the 25 group is a whole-name
            // match.
            return 25;
        } else {
            // Any model not listed, and not caught by the Samsung or Motorola flags, gets 16, the
            // same value as when disabled.
            return 16;
        }
    }

    /**
     * The read-ahead branches are also tested in order, first match wins.
     */
    private static int getReadAheadCount() {
        if (disabled) {
            return 1;
        }

        if (Build.MODEL.equalsIgnoreCase("R819T")) {
            // Only one model gets 100.
            return 100;
        } else if (Build.MODEL.equalsIgnoreCase("HTC 603e")) {
            // Only one model gets 75.
            return 75;
        } else if (Build.MODEL.equalsIgnoreCase("GT-I9128")
                || Build.MODEL.equalsIgnoreCase("HTC One X+")
                || Build.MODEL.equalsIgnoreCase("HTC One S")
                || Build.MODEL.equalsIgnoreCase("HTC Desire EYE")
                || Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F")
                ) {
            // These HTC models get 50 only because they are tested before the HTC manufacturer
            // clause in the next branch. Moving that clause higher would give them 25.
            return 50;
        } else if (Build.MODEL.equalsIgnoreCase("2013023")
                || Build.MODEL.equalsIgnoreCase("C8800")
                || Build.MODEL.equalsIgnoreCase("Che1-CL10")
                || Build.MODEL.equalsIgnoreCase("G630-U20")
                || Build.MODEL.equalsIgnoreCase("GT-P5210")
                || Build.MODEL.equalsIgnoreCase("GT-S6810L")
                || Build.MODEL.equalsIgnoreCase("HTC One X")
                || Build.MODEL.equalsIgnoreCase("HTC One_M8")
                || Build.MODEL.equalsIgnoreCase("HTC S720t")
                || Build.MODEL.equalsIgnoreCase("HTC T329t")
                || Build.MODEL.equalsIgnoreCase("HTC T528t")
                || Build.MODEL.equalsIgnoreCase("HTC6435LVW")
                || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151")
                || Build.MODEL.equalsIgnoreCase("LG-D855")
                || Build.MODEL.equalsIgnoreCase("LG-E975")
                || Build.MODEL.equalsIgnoreCase("Lenovo A320t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A788t")
                || Build.MODEL.equalsIgnoreCase("MI 3")
                || Build.MODEL.equalsIgnoreCase("SGH-T679")
                || Build.MODEL.equalsIgnoreCase("SM-G3502I")
                || Build.MODEL.equalsIgnoreCase("vivo X5V")
                || Build.MODEL.equalsIgnoreCase("vivo Y15T")
                || Build.MODEL.equalsIgnoreCase("SM-E7000")
                || Build.MODEL.equalsIgnoreCase("V.35")
                || Build.MODEL.equalsIgnoreCase("XT1008")
                || Build.MODEL.equalsIgnoreCase("HTC 8088")
                || Build.MODEL.equalsIgnoreCase("HTC M8Sw")
                || Build.MODEL.equalsIgnoreCase("HTC M9pw")
                || Build.MODEL.equalsIgnoreCase("A51")
                || Build.MODEL.equalsIgnoreCase("Nexus 6P")
                || Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                || Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("amzn")
                || Build.MODEL.equalsIgnoreCase("HM NOTE 1S")
                || Build.MODEL.equalsIgnoreCase("ONEPLUS A3000")
                || Build.MODEL.equalsIgnoreCase("SM-G530F")
                || Build.MODEL.equalsIgnoreCase("SM-J110M")
                || Build.MODEL.equalsIgnoreCase("MI MAX")
                || Build.MODEL.equalsIgnoreCase("Pixel XL")
                || Build.MODEL.equalsIgnoreCase("Pixel")
                || Build.MODEL.equalsIgnoreCase("PRO 6 Plus")
                || Build.MANUFACTURER.equalsIgnoreCase("Huawei")
                || Build.MANUFACTURER.equalsIgnoreCase("HTC")
                || Build.MANUFACTURER.equalsIgnoreCase("Lenovo")
                || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                || isSamsungSmN910) {
            // Because && binds tighter than ||, each KFFOWI line needs both that model and that
            // manufacturer. The manufacturer clauses give 25 to every Huawei, HTC, Lenovo or
            // Xiaomi device not matched above.
            return 25;
        } else {
            // Without alternate mode, an unlisted device gets the same 25 as the branch above.
            // With it, the device gets 1.
            return alternateMode ? 1 : 25;
        }
    }
	/**
	 * Read only by getBaudRate, where a match gives 4000.
	 */
	private static final boolean isSamsungGalaxyTab3	= manufacturerUpper.equalsIgnoreCase("Samsung") &&
															(modelUpper.contains("GT-P3100") || modelUpper.contains("GT-P3110") || modelUpper.contains("GT-P3113") || modelUpper.contains("SCH-I705"));
	/**
	 * Substring matches. Read by getBaudRate, giving 2000, and by getAudioSource, giving 6.
	 */
	private static final boolean isSonyD65xx			= manufacturerUpper.equalsIgnoreCase("Sony") &&
															(modelUpper.contains("L50T") ||
															modelUpper.contains("D6502") ||
															modelUpper.contains("D6503") ||
															modelUpper.contains("D6543") ||
															modelUpper.contains("SO-03F")
															);

	/**
	 * Unlike the Sony flags above, these are exact case-insensitive matches. A suffixed variant of
	 * one of these names is not caught here.
	 */
	private static final boolean isSonyC68xx				= manufacturerUpper.equalsIgnoreCase("Sony") &&
															(modelUpper.equalsIgnoreCase("C6802") ||
															modelUpper.equalsIgnoreCase("XL39h") ||
															modelUpper.equalsIgnoreCase("C6806") ||
															modelUpper.equalsIgnoreCase("C6833") ||
															modelUpper.equalsIgnoreCase("C6843")
															);

	/**
	 * Picks the receive baud rate for the current device model.
	 *
	 * @return 2000 or 4000 for the listed models, otherwise 7350
	 */
	private static int getBaudRate() {
		// This is the rate for unlisted models while altFlag is false. It is also returned
		// unconditionally when disabled is set.
		int result = 7350;

		if (disabled) {
			return result;
		}

		// The 2000 list is tested before the 4000 list, so a model that matches both gets 2000.
		// Move an entry between lists rather than adding it to both. Entries are exact
		// case-insensitive comparisons, where spaces and prefixes count. That is why "MI 2SC" and
		// "MI2SC", "Y3t" and "vivo Y3t", and "Pixel" and "Pixel XL" are separate entries that each
		// match only their own string. "KFFOWI" is selected only when Build.MANUFACTURER is
		// "Amazon" or "amzn" in any case; the model name alone is not enough. The Sony flags at
		// the end are precomputed substring or exact matches, so they follow their own matching
		// rules rather than this list's.
		if (android.os.Build.MODEL.equalsIgnoreCase("2014811") ||
				android.os.Build.MODEL.equalsIgnoreCase("2014812") ||
				android.os.Build.MODEL.equalsIgnoreCase("2014813") ||
				android.os.Build.MODEL.equalsIgnoreCase("2014817") ||
				android.os.Build.MODEL.equalsIgnoreCase("3005") ||
				android.os.Build.MODEL.equalsIgnoreCase("35G") ||
				android.os.Build.MODEL.equalsIgnoreCase("C8817D") ||
				android.os.Build.MODEL.equalsIgnoreCase("Che1-CL10") ||
				android.os.Build.MODEL.equalsIgnoreCase("Che1-CL20") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 5892") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 5952") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 7620L") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 8017") ||
				android.os.Build.MODEL.equalsIgnoreCase("E5670") ||
				android.os.Build.MODEL.equalsIgnoreCase("G17") ||
				android.os.Build.MODEL.equalsIgnoreCase("G620-L75") ||
				android.os.Build.MODEL.equalsIgnoreCase("G621-TL00M") ||
				android.os.Build.MODEL.equalsIgnoreCase("G630-U20") ||
				android.os.Build.MODEL.equalsIgnoreCase("GHONG W100") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-I8268") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-I9050") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-I9168I") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-I9200") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-I9208") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-S6102") ||
				android.os.Build.MODEL.equalsIgnoreCase("H30-C00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HM 1SC") ||
				android.os.Build.MODEL.equalsIgnoreCase("HM 1SW") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC 5088") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC 7088") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC D820u") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI B199") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI C8816") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI C8816D") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI C8817E") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G718") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI SC-CL00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI T8300") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI Y560-L01") ||
				android.os.Build.MODEL.equalsIgnoreCase("IM-A850K") ||
				android.os.Build.MODEL.equalsIgnoreCase("IM-A910K") ||
				android.os.Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1") ||
				android.os.Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 2") ||
				android.os.Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A560") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo K30-T") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo K920") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo P70") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S860e") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S930") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo Z2") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-F160K") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-F200L") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-F240L") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-LS840") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-MS840") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-P990") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-P999") ||
				android.os.Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") ||
				android.os.Build.MODEL.equalsIgnoreCase("LNV-Lenovo A505e") ||
				android.os.Build.MODEL.equalsIgnoreCase("MT620") ||
				android.os.Build.MODEL.equalsIgnoreCase("N5207") ||
				android.os.Build.MODEL.equalsIgnoreCase("NX505J") ||
				android.os.Build.MODEL.equalsIgnoreCase("R819T") ||
				android.os.Build.MODEL.equalsIgnoreCase("S36h") ||
				android.os.Build.MODEL.equalsIgnoreCase("S39h") ||
				android.os.Build.MODEL.equalsIgnoreCase("SCH-P709") ||
				android.os.Build.MODEL.equalsIgnoreCase("SCH-P729") ||
				android.os.Build.MODEL.equalsIgnoreCase("SCH-R680") ||
				android.os.Build.MODEL.equalsIgnoreCase("SGH-T769") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-A700FD") ||
				android.os.Build.MODEL.equalsIgnoreCase("TC55") ||
				android.os.Build.MODEL.equalsIgnoreCase("TCL P308L") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo S3") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo V2") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo X510t") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y1") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y27") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y29L") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo X5V") ||
				android.os.Build.MODEL.equalsIgnoreCase("VS840 4G") ||
				android.os.Build.MODEL.equalsIgnoreCase("VS920 4G") ||
				android.os.Build.MODEL.equalsIgnoreCase("VS930 4G") ||
				android.os.Build.MODEL.equalsIgnoreCase("X909T") ||
				android.os.Build.MODEL.equalsIgnoreCase("XT390") ||
				android.os.Build.MODEL.equalsIgnoreCase("XT702") ||
				android.os.Build.MODEL.equalsIgnoreCase("XM50t") ||
				android.os.Build.MODEL.equalsIgnoreCase("YUSUN--W 800") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE Grand S") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE Q505T") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE Q802T") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U817") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE V988") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE-T U830") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE-T U880") ||
				android.os.Build.MODEL.equalsIgnoreCase("NX508J") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-E7000") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-G3556D") ||
				android.os.Build.MODEL.equalsIgnoreCase("V.35") ||
				android.os.Build.MODEL.equalsIgnoreCase("MX5") ||
				android.os.Build.MODEL.equalsIgnoreCase("X600") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo X2Pt5") ||
				android.os.Build.MODEL.equalsIgnoreCase("M5") ||
				android.os.Build.MODEL.equalsIgnoreCase("C800") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y927") ||
				android.os.Build.MODEL.equalsIgnoreCase("XT1008") ||
				android.os.Build.MODEL.equalsIgnoreCase("ASUS_Z00AD") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G630-U00") ||
				android.os.Build.MODEL.equalsIgnoreCase("M463C") ||
				android.os.Build.MODEL.equalsIgnoreCase("YUSUN LA2-W") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-N916S") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC M8Sw") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC M9pw") ||
				android.os.Build.MODEL.equalsIgnoreCase("YQ601") ||
				android.os.Build.MODEL.equalsIgnoreCase("XT1095") ||
				android.os.Build.MODEL.equalsIgnoreCase("D2004") ||
				android.os.Build.MODEL.equalsIgnoreCase("X800+") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y613F") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC E9pw") ||
				android.os.Build.MODEL.equalsIgnoreCase("SCL-AL00") ||
				android.os.Build.MODEL.equalsIgnoreCase("A51") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo Z90-7") ||
				android.os.Build.MODEL.equalsIgnoreCase("8676-A01") ||
				android.os.Build.MODEL.equalsIgnoreCase("G620S-UL00") ||
				android.os.Build.MODEL.equalsIgnoreCase("8681-M02") ||
				android.os.Build.MODEL.equalsIgnoreCase("m2") ||
				android.os.Build.MODEL.equalsIgnoreCase("A31c") ||
				android.os.Build.MODEL.equalsIgnoreCase("X1 7.0") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE Q806T") ||
				(android.os.Build.MODEL.equalsIgnoreCase("KFFOWI") && android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon")) ||
				(android.os.Build.MODEL.equalsIgnoreCase("KFFOWI") && android.os.Build.MANUFACTURER.equalsIgnoreCase("amzn")) ||
				android.os.Build.MODEL.equalsIgnoreCase("HM NOTE 1S") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y33") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI SC-UL10") ||
				android.os.Build.MODEL.equalsIgnoreCase("Letv X500") ||
				android.os.Build.MODEL.equalsIgnoreCase("m1 metal") ||
				android.os.Build.MODEL.equalsIgnoreCase("X900") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-H950") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-A9000") ||
				android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547") ||
				android.os.Build.MODEL.equalsIgnoreCase("1501_M02") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC Desire 530") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI TAG-AL00") ||
				android.os.Build.MODEL.equalsIgnoreCase("NX529J") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-H860") ||
				android.os.Build.MODEL.equalsIgnoreCase("m3") ||
				android.os.Build.MODEL.equalsIgnoreCase("IM-A840S") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZUK Z2131") ||
				android.os.Build.MODEL.equalsIgnoreCase("ONEPLUS A3000") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC M10u") ||
				android.os.Build.MODEL.equalsIgnoreCase("MX6") ||
				android.os.Build.MODEL.equalsIgnoreCase("M1 E") ||
				android.os.Build.MODEL.equalsIgnoreCase("Le X820") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-F600L") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-J110M") ||
				android.os.Build.MODEL.equalsIgnoreCase("Redmi Pro") ||
				android.os.Build.MODEL.equalsIgnoreCase("MI MAX") ||
				android.os.Build.MODEL.equalsIgnoreCase("Redmi Note 4") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-T713") ||
				android.os.Build.MODEL.equalsIgnoreCase("PRO 6s") ||
				android.os.Build.MODEL.equalsIgnoreCase("Pixel XL") ||
				android.os.Build.MODEL.equalsIgnoreCase("Pixel") ||
				android.os.Build.MODEL.equalsIgnoreCase("DX686") ||
				android.os.Build.MODEL.equalsIgnoreCase("LF5017") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-F160S") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-SU660") ||
				android.os.Build.MODEL.equalsIgnoreCase("IM-A850S") ||
				android.os.Build.MODEL.equalsIgnoreCase("IM-A870S") ||
				android.os.Build.MODEL.equalsIgnoreCase("SHV-E120S") ||
				android.os.Build.MODEL.equalsIgnoreCase("SHV-E170S") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-A700S") ||
				android.os.Build.MODEL.equalsIgnoreCase("TG-L900S") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-F240S") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-F650S") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-F200S") ||
				android.os.Build.MODEL.equalsIgnoreCase("LGM-K121S") ||
				android.os.Build.MODEL.equalsIgnoreCase("SHV-E140S") ||
				android.os.Build.MODEL.equalsIgnoreCase("TG-L800S") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-F510S") ||
				android.os.Build.MODEL.equalsIgnoreCase("IM-A900S") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-A710S") ||
				android.os.Build.MODEL.equalsIgnoreCase("IM-A760S") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-J500N0") ||

				isSonyC6902Family ||
				isSonyD65xx ||

				isSonyC68xx
				)
		{
			// Any explicit entry above or a set Sony flag lands here, independent of altFlag.
			result = 2000;
		} else if (android.os.Build.MODEL.equalsIgnoreCase("2013022") ||
				android.os.Build.MODEL.equalsIgnoreCase("2013023") ||
				android.os.Build.MODEL.equalsIgnoreCase("2014011") ||
				android.os.Build.MODEL.equalsIgnoreCase("7260A") ||
				android.os.Build.MODEL.equalsIgnoreCase("A690") ||
				android.os.Build.MODEL.equalsIgnoreCase("A720") ||
				android.os.Build.MODEL.equalsIgnoreCase("along82_tb_jb5") ||
				android.os.Build.MODEL.equalsIgnoreCase("AMOI A920W") ||
				android.os.Build.MODEL.equalsIgnoreCase("AMOI N890") ||
				android.os.Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter") ||
				android.os.Build.MODEL.equalsIgnoreCase("ADR6400L") ||
				android.os.Build.MODEL.equalsIgnoreCase("ASUS_X002") ||
				android.os.Build.MODEL.equalsIgnoreCase("AUX V950") ||
				android.os.Build.MODEL.equalsIgnoreCase("BIRD A11C") ||
				android.os.Build.MODEL.equalsIgnoreCase("C605") ||
				android.os.Build.MODEL.equalsIgnoreCase("C771") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 7235") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 7290") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 7295C") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 7296") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 7298A") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 8297") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 8297W") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 8670") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 8675") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 8690") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 9080W") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad 9976A") ||
				android.os.Build.MODEL.equalsIgnoreCase("Coolpad8295M") ||
				android.os.Build.MODEL.equalsIgnoreCase("DOOV C1") ||
				android.os.Build.MODEL.equalsIgnoreCase("DOOV D360") ||
				android.os.Build.MODEL.equalsIgnoreCase("DOOV D500") ||
				android.os.Build.MODEL.equalsIgnoreCase("DOOV S1") ||
				android.os.Build.MODEL.equalsIgnoreCase("DOOV S2L") ||
				android.os.Build.MODEL.equalsIgnoreCase("DOOV_D50") ||
				android.os.Build.MODEL.equalsIgnoreCase("E2053") ||
				android.os.Build.MODEL.equalsIgnoreCase("F-05D") ||
				android.os.Build.MODEL.equalsIgnoreCase("GN137") ||
				android.os.Build.MODEL.equalsIgnoreCase("GN151") ||
				android.os.Build.MODEL.equalsIgnoreCase("GN180") ||
				android.os.Build.MODEL.equalsIgnoreCase("GN305") ||
				android.os.Build.MODEL.equalsIgnoreCase("GN700W") ||
				android.os.Build.MODEL.equalsIgnoreCase("GN705T") ||
				android.os.Build.MODEL.equalsIgnoreCase("GN708T") ||
				android.os.Build.MODEL.equalsIgnoreCase("GN800") ||
				android.os.Build.MODEL.equalsIgnoreCase("GN9000") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-I8160") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-I9082") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-I9082i") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-I9128") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-N7005") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-S5360") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-S5360B") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-S6810L") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-S7278") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-S7562") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-S7562i") ||
				android.os.Build.MODEL.equalsIgnoreCase("H30-T00") ||
				android.os.Build.MODEL.equalsIgnoreCase("H30-U10") ||
				android.os.Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") ||
				android.os.Build.MODEL.equalsIgnoreCase("HM NOTE 1TD") ||
				android.os.Build.MODEL.equalsIgnoreCase("HS-T950") ||
				android.os.Build.MODEL.equalsIgnoreCase("HS-T959") ||
				android.os.Build.MODEL.equalsIgnoreCase("HS-U970") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC 802d") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC D516t") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC One X+") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC S720t") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G700-T00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G750-T00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G750-T01") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI G750-T20") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI T8951") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI-M835") ||
				android.os.Build.MODEL.equalsIgnoreCase("Hyundai H6") ||
				android.os.Build.MODEL.equalsIgnoreCase("IQ445") ||
				android.os.Build.MODEL.equalsIgnoreCase("Jiayu G2") ||
				android.os.Build.MODEL.equalsIgnoreCase("JY_G2F") ||
				android.os.Build.MODEL.equalsIgnoreCase("K-Touch U81t") ||
				android.os.Build.MODEL.equalsIgnoreCase("K-Touch U9") ||
				android.os.Build.MODEL.equalsIgnoreCase("K-Touch W619") ||
				android.os.Build.MODEL.equalsIgnoreCase("LA2-T") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A308t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A316i") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A320t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A360") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A360t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A5800-D") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A590") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A628t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A630t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A656") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A660") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A670t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A680") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A708t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A750") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A766") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A789") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A798T") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A800") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A820t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A830") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A850") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A850+") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A880") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A889") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo B6000") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo B6000-H") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo K910") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo P700") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo P700i") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo P770") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo P780") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S660") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S720") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S820") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S850t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S880") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S880i") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S890") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S898t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S898t+") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S920") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S938t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S939") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo S968t") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-D802") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-E739") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-LS970") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-P970") ||
				android.os.Build.MODEL.equalsIgnoreCase("LT22i") ||
				android.os.Build.MODEL.equalsIgnoreCase("M1") ||
				android.os.Build.MODEL.equalsIgnoreCase("m1 note") ||
				android.os.Build.MODEL.equalsIgnoreCase("MAX X7") ||
				android.os.Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") ||
				android.os.Build.MODEL.equalsIgnoreCase("MI 2") ||
				android.os.Build.MODEL.equalsIgnoreCase("MI 2S") ||
				android.os.Build.MODEL.equalsIgnoreCase("MI 2SC") ||
				android.os.Build.MODEL.equalsIgnoreCase("MI 3") ||
				android.os.Build.MODEL.equalsIgnoreCase("MI-One Plus") ||
				android.os.Build.MODEL.equalsIgnoreCase("MI2SC") ||
				android.os.Build.MODEL.equalsIgnoreCase("MR6012H1C2W1") ||
				android.os.Build.MODEL.equalsIgnoreCase("Mswipe") ||
				android.os.Build.MODEL.equalsIgnoreCase("MT27i") ||
				android.os.Build.MODEL.equalsIgnoreCase("MX4") ||
				android.os.Build.MODEL.equalsIgnoreCase("MyPhone Rio Craze 3G") ||
				android.os.Build.MODEL.equalsIgnoreCase("N5117") ||
				android.os.Build.MODEL.equalsIgnoreCase("Nexus One") ||
				android.os.Build.MODEL.equalsIgnoreCase("Philips W8355") ||
				android.os.Build.MODEL.equalsIgnoreCase("Prof700") ||
				android.os.Build.MODEL.equalsIgnoreCase("R2017") ||
				android.os.Build.MODEL.equalsIgnoreCase("R801") ||
				android.os.Build.MODEL.equalsIgnoreCase("R811") ||
				android.os.Build.MODEL.equalsIgnoreCase("R817") ||
				android.os.Build.MODEL.equalsIgnoreCase("R813T") ||
				android.os.Build.MODEL.equalsIgnoreCase("R821T") ||
				android.os.Build.MODEL.equalsIgnoreCase("R823T") ||
				android.os.Build.MODEL.equalsIgnoreCase("R827T") ||
				android.os.Build.MODEL.equalsIgnoreCase("R829T") ||
				android.os.Build.MODEL.equalsIgnoreCase("R831S") ||
				android.os.Build.MODEL.equalsIgnoreCase("R833T") ||
				android.os.Build.MODEL.equalsIgnoreCase("R850") ||
				android.os.Build.MODEL.equalsIgnoreCase("RAINBOW_T") ||
				android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") ||
				android.os.Build.MODEL.equalsIgnoreCase("SCH-I200") ||
				android.os.Build.MODEL.equalsIgnoreCase("SCH-I739") ||
				android.os.Build.MODEL.equalsIgnoreCase("ST25i") ||
				android.os.Build.MODEL.equalsIgnoreCase("T1") ||
				android.os.Build.MODEL.equalsIgnoreCase("T8620") ||
				android.os.Build.MODEL.equalsIgnoreCase("T8951") ||
				android.os.Build.MODEL.equalsIgnoreCase("T9") ||
				android.os.Build.MODEL.equalsIgnoreCase("TCL J720") ||
				android.os.Build.MODEL.equalsIgnoreCase("TCL M2M") ||
				android.os.Build.MODEL.equalsIgnoreCase("TCL P301M") ||
				android.os.Build.MODEL.equalsIgnoreCase("TCL P728M") ||
				android.os.Build.MODEL.equalsIgnoreCase("TCL S700") ||
				android.os.Build.MODEL.equalsIgnoreCase("TCL S720T") ||
				android.os.Build.MODEL.equalsIgnoreCase("TCL S950") ||
				android.os.Build.MODEL.equalsIgnoreCase("TCL S960") ||
				android.os.Build.MODEL.equalsIgnoreCase("TD009") ||
				android.os.Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
				android.os.Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
				android.os.Build.MODEL.equalsIgnoreCase("U701") ||
				android.os.Build.MODEL.equalsIgnoreCase("U701T") ||
				android.os.Build.MODEL.equalsIgnoreCase("U705T") ||
				android.os.Build.MODEL.equalsIgnoreCase("U707T") ||
				android.os.Build.MODEL.equalsIgnoreCase("U8836D") ||
				android.os.Build.MODEL.equalsIgnoreCase("UMI_X1") ||
				android.os.Build.MODEL.equalsIgnoreCase("V185") ||
				android.os.Build.MODEL.equalsIgnoreCase("V188") ||
				android.os.Build.MODEL.equalsIgnoreCase("V62A") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo E3") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo S11t") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo S7") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo S7i(t)") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo S7t") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo S9") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo X1") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo X5L") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo X5pro D") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo X5S L") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y13") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y15T") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y17T") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y20T") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y22") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y3t") ||
				android.os.Build.MODEL.equalsIgnoreCase("W960") ||
				android.os.Build.MODEL.equalsIgnoreCase("W970") ||
				android.os.Build.MODEL.equalsIgnoreCase("XT800") ||
				android.os.Build.MODEL.equalsIgnoreCase("Y3t") ||
				android.os.Build.MODEL.equalsIgnoreCase("Y511-U00") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE G717C") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE M901C") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE N5S") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE N881F") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE Q201T") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE Q501T") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE Q501U") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE Q503U") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE Q705U") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U5S") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U795") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U807") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U818") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U879") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U880F1") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U960E") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U960s3") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE U968") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE V967S") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE-U969") ||
				android.os.Build.MODEL.equalsIgnoreCase("M571C") ||
				android.os.Build.MODEL.equalsIgnoreCase("SM-J7008") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A318t") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo X3S W") ||
				android.os.Build.MODEL.equalsIgnoreCase("L823") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo Y923") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-D331") ||
				android.os.Build.MODEL.equalsIgnoreCase("PMID705GTV") ||
				android.os.Build.MODEL.equalsIgnoreCase("LG-D680") ||
				android.os.Build.MODEL.equalsIgnoreCase("DOOV D800") ||
				android.os.Build.MODEL.equalsIgnoreCase("E2104") ||
				android.os.Build.MODEL.equalsIgnoreCase("HTC E9t") ||
				android.os.Build.MODEL.equalsIgnoreCase("M578C") ||
				android.os.Build.MODEL.equalsIgnoreCase("ZTE V815W") ||
				android.os.Build.MODEL.equalsIgnoreCase("X-pad SHINE 8.1 3G (revision 2)") ||
				android.os.Build.MODEL.equalsIgnoreCase("Nexus 6P") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI TIT-AL00") ||
				android.os.Build.MODEL.equalsIgnoreCase("vivo X6D") ||
				android.os.Build.MODEL.equalsIgnoreCase("HUAWEI TIT-TL00") ||
				android.os.Build.MODEL.equalsIgnoreCase("ASUS_Z007") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo A2010-a") ||
				android.os.Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F") ||

				android.os.Build.MODEL.equalsIgnoreCase("SHV-E160S") ||
				android.os.Build.MODEL.equalsIgnoreCase("SHV-E110S") ||

				isSamsungGalaxyS4Family ||
				isSamsungGalaxyTab10 ||
				isSamsungGalaxyTab3 ||
				isSamsungN900 ||
				isSamsungSmN910 ||
				isSamsungSmG928
				)
		{
			// The Samsung flags in this list are substring matches, so variant model strings reach
			// 4000 even though the explicit entries here are exact. They are checked only after
			// the whole 2000 list has failed, so a model that is both flagged here and named in
			// the first list still gets 2000.
			result = 4000;
		} else if (altFlag) {
			// This gives the same value as the first list, but only for models neither list
			// selects. The 7350 fallback described above therefore holds only while altFlag is
			// false.
			result = 2000;
		}

		// Always one of 2000, 4000 or 7350.
		return result;
	}

    // True for device models that are listed as needing special handling
    private static boolean isSpecialModel() {
        // Checked before any model test, so disabling overrides the list even for a listed model.
        if (disabled) {
            return false;
        }

        // Whole-name match that ignores case, so a listed name with extra text does not match.
        // This list is separate from the decoder-flag and filter lists. Several models appear in more
        // than one list, and each list must be edited on its own.
        if (Build.MODEL.equalsIgnoreCase("Coolpad 8076D") ||
                Build.MODEL.equalsIgnoreCase("DROID Pro") ||
                Build.MODEL.equalsIgnoreCase("DROID RAZR HD") ||
                Build.MODEL.equalsIgnoreCase("DROID X2") ||
                Build.MODEL.equalsIgnoreCase("droid2") ||
                Build.MODEL.equalsIgnoreCase("DROIDX") ||
                Build.MODEL.equalsIgnoreCase("GT-I9050") ||
                Build.MODEL.equalsIgnoreCase("GT-I9200") ||
                Build.MODEL.equalsIgnoreCase("HTC T329t") ||
                Build.MODEL.equalsIgnoreCase("HTC T528w") ||
                Build.MODEL.equalsIgnoreCase("LG-F200L") ||
                Build.MODEL.equalsIgnoreCase("LG-P920") ||
                Build.MODEL.equalsIgnoreCase("MB525") ||
                Build.MODEL.equalsIgnoreCase("MB612") ||
                Build.MODEL.equalsIgnoreCase("MB855") ||
                Build.MODEL.equalsIgnoreCase("mb860") ||
                Build.MODEL.equalsIgnoreCase("ME525+") ||
                Build.MODEL.equalsIgnoreCase("ME600") ||
                Build.MODEL.equalsIgnoreCase("ME722") ||
                Build.MODEL.equalsIgnoreCase("MI 2SC") ||
                Build.MODEL.equalsIgnoreCase("milestone") ||
                Build.MODEL.equalsIgnoreCase("Motorola Electrify") ||
                Build.MODEL.equalsIgnoreCase("MT620") ||
                Build.MODEL.equalsIgnoreCase("MT680") ||
                Build.MODEL.equalsIgnoreCase("MT870") ||
                Build.MODEL.equalsIgnoreCase("Q10") ||
                Build.MODEL.equalsIgnoreCase("SGH-T769") ||
                Build.MODEL.equalsIgnoreCase("ST25i") ||
                Build.MODEL.equalsIgnoreCase("X909T") ||
                Build.MODEL.equalsIgnoreCase("XT1058") ||
                Build.MODEL.equalsIgnoreCase("XT1092") ||
                Build.MODEL.equalsIgnoreCase("XT702") ||
                Build.MODEL.equalsIgnoreCase("XT800") ||
                Build.MODEL.equalsIgnoreCase("XT882") ||
                Build.MODEL.equalsIgnoreCase("ZTE Grand S") ||
                Build.MODEL.equalsIgnoreCase("ZTE U880F1") ||
                Build.MODEL.equalsIgnoreCase("ZTE V988") ||
                Build.MODEL.equalsIgnoreCase("A51") ||
                Build.MODEL.equalsIgnoreCase("Lenovo Z90-7") ||
                Build.MODEL.equalsIgnoreCase("A31c") ||
                Build.MODEL.equalsIgnoreCase("LG-H950") ||
                Build.MODEL.equalsIgnoreCase("ZUK Z2131")) {
            // true makes swapped default to the odd half of the stateByte table for these models.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a bit set rather than a plain count. Every nonzero result includes bit 32: 34 is
     * 32|2, the YUSUN value is 32|8|4|2 = 46, and the last group gets 32 alone. The branches are
     * tested in order, so a model that matched more than one group would get only the first
     * group's value. Unlisted models, and every model when disabled, get 0.
     */
    private static int getDecoderFlags() {
        if (disabled) {
            return 0;
        }

        // KFFOWI counts only when the manufacturer is reported as either of the two spellings
        // checked here. The same model name from any other manufacturer falls through to 0.
        if (Build.MODEL.equalsIgnoreCase("GHONG W100") ||
                Build.MODEL.equalsIgnoreCase("GT-I8268") ||
                Build.MODEL.equalsIgnoreCase("GT-I9050") ||
                Build.MODEL.equalsIgnoreCase("GT-I9168I") ||
                Build.MODEL.equalsIgnoreCase("GT-S6102") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI T8300") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
                Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") ||
                Build.MODEL.equalsIgnoreCase("MT620") ||
                Build.MODEL.equalsIgnoreCase("SCH-R680") ||
                Build.MODEL.equalsIgnoreCase("vivo X510t") ||
                Build.MODEL.equalsIgnoreCase("VS930 4G") ||
                Build.MODEL.equalsIgnoreCase("XT390") ||
                Build.MODEL.equalsIgnoreCase("Lenovo X2Pt5") ||
                Build.MODEL.equalsIgnoreCase("M5") ||
                Build.MODEL.equalsIgnoreCase("C800") ||
                Build.MODEL.equalsIgnoreCase("vivo Y927") ||
                Build.MODEL.equalsIgnoreCase("ASUS_Z00AD") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G630-U00") ||
                Build.MODEL.equalsIgnoreCase("M463C") ||
                Build.MODEL.equalsIgnoreCase("SM-N916S") ||
                Build.MODEL.equalsIgnoreCase("HTC M8Sw") ||
                Build.MODEL.equalsIgnoreCase("HTC M9pw") ||
                Build.MODEL.equalsIgnoreCase("YQ601") ||
                Build.MODEL.equalsIgnoreCase("D2004") ||
                Build.MODEL.equalsIgnoreCase("X800+") ||
                Build.MODEL.equalsIgnoreCase("vivo Y613F") ||
                Build.MODEL.equalsIgnoreCase("HTC E9pw") ||
                Build.MODEL.equalsIgnoreCase("SCL-AL00") ||
                Build.MODEL.equalsIgnoreCase("A51") ||
                Build.MODEL.equalsIgnoreCase("Lenovo Z90-7") ||
                Build.MODEL.equalsIgnoreCase("8676-A01") ||
                Build.MODEL.equalsIgnoreCase("G620S-UL00") ||
                Build.MODEL.equalsIgnoreCase("8681-M02") ||
                Build.MODEL.equalsIgnoreCase("m2") ||
                Build.MODEL.equalsIgnoreCase("A31c") ||
                Build.MODEL.equalsIgnoreCase("X1 7.0") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q806T") ||
                (Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("Amazon")) ||
                (Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("amzn")) ||
                Build.MODEL.equalsIgnoreCase("HM NOTE 1S") ||
                Build.MODEL.equalsIgnoreCase("vivo Y33") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI SC-UL10") ||
                Build.MODEL.equalsIgnoreCase("Letv X500") ||
                Build.MODEL.equalsIgnoreCase("m1 metal") ||
                Build.MODEL.equalsIgnoreCase("X900") ||
                Build.MODEL.equalsIgnoreCase("LG-H950") ||
                Build.MODEL.equalsIgnoreCase("SM-A9000") ||
                Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547") ||
                Build.MODEL.equalsIgnoreCase("1501_M02") ||
                Build.MODEL.equalsIgnoreCase("HTC Desire 530") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI TAG-AL00") ||
                Build.MODEL.equalsIgnoreCase("NX529J") ||
                Build.MODEL.equalsIgnoreCase("LG-H860") ||
                Build.MODEL.equalsIgnoreCase("m3") ||
                Build.MODEL.equalsIgnoreCase("IM-A840S") ||
                Build.MODEL.equalsIgnoreCase("ZUK Z2131") ||
                Build.MODEL.equalsIgnoreCase("ONEPLUS A3000") ||
                Build.MODEL.equalsIgnoreCase("HTC M10u") ||
                Build.MODEL.equalsIgnoreCase("MX6") ||
                Build.MODEL.equalsIgnoreCase("M1 E") ||
                Build.MODEL.equalsIgnoreCase("Le X820") ||
                Build.MODEL.equalsIgnoreCase("LG-F600L") ||
                Build.MODEL.equalsIgnoreCase("SM-J110M") ||
                Build.MODEL.equalsIgnoreCase("Redmi Pro") ||
                Build.MODEL.equalsIgnoreCase("MI MAX") ||
                Build.MODEL.equalsIgnoreCase("Redmi Note 4") ||
                Build.MODEL.equalsIgnoreCase("SM-T713") ||
                Build.MODEL.equalsIgnoreCase("PRO 6s") ||
                Build.MODEL.equalsIgnoreCase("Pixel XL") ||
                Build.MODEL.equalsIgnoreCase("Pixel") ||
                Build.MODEL.equalsIgnoreCase("DX686") ||
                Build.MODEL.equalsIgnoreCase("LF5017") ||
                Build.MODEL.equalsIgnoreCase("LG-F160S") ||
                Build.MODEL.equalsIgnoreCase("LG-SU660") ||
                Build.MODEL.equalsIgnoreCase("IM-A850S") ||
                Build.MODEL.equalsIgnoreCase("IM-A870S") ||
                Build.MODEL.equalsIgnoreCase("SHV-E120S") ||
                Build.MODEL.equalsIgnoreCase("SHV-E170S") ||
                Build.MODEL.equalsIgnoreCase("SM-A700S") ||
                Build.MODEL.equalsIgnoreCase("TG-L900S") ||
                Build.MODEL.equalsIgnoreCase("LG-F240S") ||
                Build.MODEL.equalsIgnoreCase("LG-F650S") ||
                Build.MODEL.equalsIgnoreCase("LG-F200S") ||
                Build.MODEL.equalsIgnoreCase("LGM-K121S") ||
                Build.MODEL.equalsIgnoreCase("SHV-E140S") ||
                Build.MODEL.equalsIgnoreCase("TG-L800S") ||
                Build.MODEL.equalsIgnoreCase("LG-F510S") ||
                Build.MODEL.equalsIgnoreCase("IM-A900S") ||
                Build.MODEL.equalsIgnoreCase("SM-A710S") ||
                Build.MODEL.equalsIgnoreCase("IM-A760S") ||
                Build.MODEL.equalsIgnoreCase("SM-J500N0") ||
                Build.MODEL.equalsIgnoreCase("V.35") ||
                isSonyC6902Family ||
                isSonyC68xx) {
            // 34 for every model in this group, including those picked up by the two family flags,
            // which follow their own matching rules.
            return 34;
        } else if (Build.MODEL.equalsIgnoreCase("YUSUN LA2-W")) {
            // Sets bits 8 and 4 in addition to the 34 pattern, giving 46. This is the only model
            // that gets them.
            return 32 | 8 | 4 | 2;
        } else if (Build.MODEL.equalsIgnoreCase("MX5") ||
                Build.MODEL.equalsIgnoreCase("X600") ||
                Build.MODEL.equalsIgnoreCase("XT1008") ||
                Build.MODEL.equalsIgnoreCase("XT1095")) {
            return 32;
        } else {
            // Every unlisted model gets no flags at all.
            return 0;
        }
    }

    /**
     * Every listed model gets DiffNew4K. Every other model gets NORMAL, as do all models when
     * disabled.
     */
    private static SwipeAudioDecoder.FilterMode getFilterMode() {
        if (disabled) {
            return SwipeAudioDecoder.FilterMode.NORMAL;
        }

        // Five exact names and no family flags, so only these whole names get DiffNew4K.
        if (Build.MODEL.equalsIgnoreCase("along82_tb_jb5") ||
                Build.MODEL.equalsIgnoreCase("LT22i") ||
                Build.MODEL.equalsIgnoreCase("MT27i") ||
                Build.MODEL.equalsIgnoreCase("ST25i") ||
                Build.MODEL.equalsIgnoreCase("E2104")) {
            return SwipeAudioDecoder.FilterMode.DiffNew4K;
        } else {
            return SwipeAudioDecoder.FilterMode.NORMAL;
        }
    }
    /**
     * Consulted only for devices that match none of the lists below. True yields 2 and false
     * yields 0. A model listed explicitly keeps its code whatever this flag holds.
     */
    private static boolean fallbackFlag = true;
    protected static int deviceCodeCache;

    /**
     * These flags are computed once, when the class is initialised, and never change afterwards.
     * contains is case-sensitive, unlike equalsIgnoreCase, so a substring here matches only if
     * modelUpper holds it in this exact case.
     */
    private static final boolean isSamsungSmG900 = ControllerConfig.manufacturerUpper.equalsIgnoreCase("Samsung") && ControllerConfig.modelUpper.contains("SM-G900");

    // Picks the volume step (how far below the maximum the music stream is set) from the build
    // model and manufacturer.
    private static int getVolumeStep() {
        // The branches are tested top to bottom and the first match wins. A model that appears in
        // two groups gets the earlier group's code: "LG-F600L" is in both the code 0 and code 5
        // lists and resolves to 0. Every call re-runs the whole chain; the result depends only on
        // the Build values and the two static flags. Possible results are 0, 1, 2, 3, 4, 5, 6 and
        // 8; 7 is never returned.
        int deviceCode;
        // Overrides every model rule below.
        if (disabled)
            deviceCode = 2;
        else if (Build.MODEL.equalsIgnoreCase("2014811") || Build.MODEL.equalsIgnoreCase("2014812") || Build.MODEL.equalsIgnoreCase("2014813") || Build.MODEL.equalsIgnoreCase("2014817") || Build.MODEL.equalsIgnoreCase("3005") || Build.MODEL.equalsIgnoreCase("8720") ||
                Build.MODEL.equalsIgnoreCase("Che1-CL10") || Build.MODEL.equalsIgnoreCase("Che1-CL20") || Build.MODEL.equalsIgnoreCase("Coolpad 5951") || Build.MODEL.equalsIgnoreCase("Coolpad 7290") || Build.MODEL.equalsIgnoreCase("Coolpad 7620L") || Build.MODEL.equalsIgnoreCase("Coolpad 8690") || Build.MODEL.equalsIgnoreCase("Coolpad 8970L") ||
                Build.MODEL.equalsIgnoreCase("G620-L75") || Build.MODEL.equalsIgnoreCase("GT-P5210") || Build.MODEL.equalsIgnoreCase("GT-S6810L") || Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HTC 603e") || Build.MODEL.equalsIgnoreCase("HTC 8060") || Build.MODEL.equalsIgnoreCase("HTC D816v") || Build.MODEL.equalsIgnoreCase("HTC D826t") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("HTC T329t") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI C8817E") || Build.MODEL.equalsIgnoreCase("HUAWEI G718") || Build.MODEL.equalsIgnoreCase("HUAWEI Y530") || Build.MODEL.equalsIgnoreCase("IQ445") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 2") || Build.MODEL.equalsIgnoreCase("K-Touch U81t") || Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A320t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A5800-D") || Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A766") || Build.MODEL.equalsIgnoreCase("Lenovo A800") || Build.MODEL.equalsIgnoreCase("Lenovo S880i") || Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("Lenovo S939") || Build.MODEL.equalsIgnoreCase("Lenovo Z2") || Build.MODEL.equalsIgnoreCase("LG-E975") || Build.MODEL.equalsIgnoreCase("LG-H959") || Build.MODEL.equalsIgnoreCase("LG-LS840") ||
                Build.MODEL.equalsIgnoreCase("m1 note") || Build.MODEL.equalsIgnoreCase("MediaPad 7 Youth") || Build.MODEL.equalsIgnoreCase("MI 1SC") || Build.MODEL.equalsIgnoreCase("MI 2A") || Build.MODEL.equalsIgnoreCase("MI 4W") || Build.MODEL.equalsIgnoreCase("MI-ONE Plus") || Build.MODEL.equalsIgnoreCase("Nexus 5") || Build.MODEL.equalsIgnoreCase("TC55") || Build.MODEL.equalsIgnoreCase("TCL M2M") || Build.MODEL.equalsIgnoreCase("TCL P308L") ||
                Build.MODEL.equalsIgnoreCase("Transformer TF101") || Build.MODEL.equalsIgnoreCase("U8510") || Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("vivo X5Max L") || Build.MODEL.equalsIgnoreCase("vivo Y13L") || Build.MODEL.equalsIgnoreCase("vivo Y23L") || Build.MODEL.equalsIgnoreCase("vivo Y29L") || Build.MODEL.equalsIgnoreCase("X907") || Build.MODEL.equalsIgnoreCase("XM50h") ||
                Build.MODEL.equalsIgnoreCase("XT1032") || Build.MODEL.equalsIgnoreCase("XT1092") || Build.MODEL.equalsIgnoreCase("ZTE N5S") || Build.MODEL.equalsIgnoreCase("ZTE Q503U") || Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE Q802T") || Build.MODEL.equalsIgnoreCase("ZTE U807") || Build.MODEL.equalsIgnoreCase("ZTE U880F1") || Build.MODEL.equalsIgnoreCase("SM-A500M") || Build.MODEL.equalsIgnoreCase("SM-E500M") ||
                Build.MODEL.equalsIgnoreCase("NX508J") || Build.MODEL.equalsIgnoreCase("MotoE2") || Build.MODEL.equalsIgnoreCase("SM-G3556D") || Build.MODEL.equalsIgnoreCase("V.35") || Build.MODEL.equalsIgnoreCase("HTC Desire EYE") || Build.MODEL.equalsIgnoreCase("ASUS_Z00ADB") || Build.MODEL.equalsIgnoreCase("Lenovo X2Pt5") || Build.MODEL.equalsIgnoreCase("vivo Y923") || Build.MODEL.equalsIgnoreCase("vivo Y927") ||
                Build.MODEL.equalsIgnoreCase("LG-D331") || Build.MODEL.equalsIgnoreCase("D5106") || Build.MODEL.equalsIgnoreCase("XT1008") || Build.MODEL.equalsIgnoreCase("LG-D680") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-U00") || Build.MODEL.equalsIgnoreCase("M463C") || Build.MODEL.equalsIgnoreCase("vivo X5Max V") || Build.MODEL.equalsIgnoreCase("SM-N9150") || Build.MODEL.equalsIgnoreCase("HTC D820t") || Build.MODEL.equalsIgnoreCase("HTC 8088") ||
                Build.MODEL.equalsIgnoreCase("DOOV D800") || Build.MODEL.equalsIgnoreCase("HTC D826d") || Build.MODEL.equalsIgnoreCase("XT1079") || Build.MODEL.equalsIgnoreCase("YQ601") || Build.MODEL.equalsIgnoreCase("MotoE2") || Build.MODEL.equalsIgnoreCase("XT1095") || Build.MODEL.equalsIgnoreCase("D2004") || Build.MODEL.equalsIgnoreCase("E2306") || Build.MODEL.equalsIgnoreCase("HTC E9t") || Build.MODEL.equalsIgnoreCase("vivo Y613F") ||
                Build.MODEL.equalsIgnoreCase("HTC E9pw") || Build.MODEL.equalsIgnoreCase("SCL-AL00") || Build.MODEL.equalsIgnoreCase("A51") || Build.MODEL.equalsIgnoreCase("G620S-UL00") || Build.MODEL.equalsIgnoreCase("A31c") || Build.MODEL.equalsIgnoreCase("ZTE V815W") || Build.MODEL.equalsIgnoreCase("MediaPad 10 Link+") || Build.MODEL.equalsIgnoreCase("X1 7.0") || Build.MODEL.equalsIgnoreCase("ZTE Q806T") ||
                Build.MODEL.equalsIgnoreCase("Nexus 6P") || Build.MODEL.equalsIgnoreCase("HM NOTE 1S") || Build.MODEL.equalsIgnoreCase("vivo X6D") || Build.MODEL.equalsIgnoreCase("m1 metal") || Build.MODEL.equalsIgnoreCase("LG-H950") || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547") || Build.MODEL.equalsIgnoreCase("Lenovo A2010-a") || Build.MODEL.equalsIgnoreCase("PRO 6") ||
                Build.MODEL.equalsIgnoreCase("LG-F700K") || Build.MODEL.equalsIgnoreCase("LG-H868") || Build.MODEL.equalsIgnoreCase("IM-A840S") || Build.MODEL.equalsIgnoreCase("SM-G530F") || Build.MODEL.equalsIgnoreCase("SM-A500F") || Build.MODEL.equalsIgnoreCase("LG-F600L") || Build.MODEL.equalsIgnoreCase("SM-J110M") || Build.MODEL.equalsIgnoreCase("MI MAX") || Build.MODEL.equalsIgnoreCase("SM-T713") ||
                Build.MODEL.equalsIgnoreCase("Pixel XL") || Build.MODEL.equalsIgnoreCase("Pixel") || Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F") || Build.MODEL.equalsIgnoreCase("LG-F510S") || Build.MODEL.equalsIgnoreCase("LG-F160S") || Build.MODEL.equalsIgnoreCase("LG-SU660") || Build.MODEL.equalsIgnoreCase("LG-F180S") || Build.MODEL.equalsIgnoreCase("IM-A900S") || Build.MODEL.equalsIgnoreCase("IM-A890S") ||
                Build.MODEL.equalsIgnoreCase("IM-A910S") || Build.MODEL.equalsIgnoreCase("IM-A850S") || Build.MODEL.equalsIgnoreCase("IM-A870S") || Build.MODEL.equalsIgnoreCase("SM-A500S") || Build.MODEL.equalsIgnoreCase("SHV-E120S") || Build.MODEL.equalsIgnoreCase("SHV-E170S") || Build.MODEL.equalsIgnoreCase("SM-A800S") || Build.MODEL.equalsIgnoreCase("SM-G850S") || Build.MODEL.equalsIgnoreCase("SHV-E110S") ||
                Build.MODEL.equalsIgnoreCase("SM-A700S") || Build.MODEL.equalsIgnoreCase("SM-G600S") || Build.MODEL.equalsIgnoreCase("TG-L900S") || Build.MODEL.equalsIgnoreCase("SM-A500L") || Build.MODEL.equalsIgnoreCase("IM-A900K") ||
                isMotorolaXt106x || isSamsungSmG900 || isSamsungN900 || isSonyC6902Family) {
            // Model matches use equalsIgnoreCase on the whole string, so a model name with an
            // extra suffix does not match. For example, "Pixel" and "Pixel XL" each need their own
            // entry.
            deviceCode = 0;
        } else if (Build.MODEL.equalsIgnoreCase("M355") || Build.MODEL.equalsIgnoreCase("M356") || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("vivo X710L") || Build.MODEL.equalsIgnoreCase("ZTE Q705U") || Build.MODEL.equalsIgnoreCase("m3") || Build.MODEL.equalsIgnoreCase("GN8003") || Build.MODEL.equalsIgnoreCase("MX6") || Build.MODEL.equalsIgnoreCase("M1 E")) {
            // Exact matching keeps related names apart: "MX6" gets 8 here, "MX4" gets 6, and "MX4
            // Pro" and "MX5" get 4.
            deviceCode = 8;
        } else if (Build.MODEL.equalsIgnoreCase("EVO") || Build.MODEL.equalsIgnoreCase("HTC One S") || Build.MODEL.equalsIgnoreCase("Lenovo A680") || Build.MODEL.equalsIgnoreCase("MX4") || Build.MODEL.equalsIgnoreCase("vivo X5V") || Build.MODEL.equalsIgnoreCase("SM-N9100") || Build.MODEL.equalsIgnoreCase("SM-N9108V") || Build.MODEL.equalsIgnoreCase("SM-N9106W") ||
                Build.MODEL.equalsIgnoreCase("YUSUN LA2-W") || Build.MODEL.equalsIgnoreCase("SM-G9287") || Build.MODEL.equalsIgnoreCase("SM-N915S") || Build.MODEL.equalsIgnoreCase("ZUK Z2131") || Build.MODEL.equalsIgnoreCase("PRO 6s") || isSamsungSmG928) {
            // Models listed here by name win over the SM-N910 substring rule at the end of the
            // chain.
            deviceCode = 6;
        } else if (Build.MODEL.equalsIgnoreCase("HTC Z710t")
                || Build.MODEL.equalsIgnoreCase("SM-N920V") || Build.MODEL.equalsIgnoreCase("SM-N920F") || Build.MODEL.equalsIgnoreCase("SM-N9200") || Build.MODEL.equalsIgnoreCase("SM-N920R4") || Build.MODEL.equalsIgnoreCase("SM-N920W8") || Build.MODEL.equalsIgnoreCase("SM-N920A") || Build.MODEL.equalsIgnoreCase("SM-N920T")
                || Build.MODEL.equalsIgnoreCase("SM-N920P") || Build.MODEL.equalsIgnoreCase("SM-N920I") || Build.MODEL.equalsIgnoreCase("SM-N9208") || Build.MODEL.equalsIgnoreCase("SM-N920S") || Build.MODEL.equalsIgnoreCase("SM-N920L") || Build.MODEL.equalsIgnoreCase("SM-N920G")
                || Build.MODEL.equalsIgnoreCase("LG-F800K") || Build.MODEL.equalsIgnoreCase("LG-F800") || Build.MODEL.equalsIgnoreCase("LG-F800S") || Build.MODEL.equalsIgnoreCase("LG-F800L")
                || Build.MODEL.equalsIgnoreCase("LG-H910") || Build.MODEL.equalsIgnoreCase("LG-H915") || Build.MODEL.equalsIgnoreCase("LG-H990DS") || Build.MODEL.equalsIgnoreCase("LG-H990N") || Build.MODEL.equalsIgnoreCase("LG-H990T")
                || Build.MODEL.equalsIgnoreCase("LG-LS997") || Build.MODEL.equalsIgnoreCase("LG-VS995") || Build.MODEL.equalsIgnoreCase("LG-US996") || Build.MODEL.equalsIgnoreCase("LG-H918") || Build.MODEL.equalsIgnoreCase("LG-H900") || Build.MODEL.equalsIgnoreCase("LG-H901")
                || Build.MODEL.equalsIgnoreCase("LG-H960") || Build.MODEL.equalsIgnoreCase("LG-F600") || Build.MODEL.equalsIgnoreCase("LG-F600S") || Build.MODEL.equalsIgnoreCase("LG-F600K") || Build.MODEL.equalsIgnoreCase("LG-F600L") || Build.MODEL.equalsIgnoreCase("LG-VS990")
                || Build.MODEL.equalsIgnoreCase("LG-H961N") || Build.MODEL.equalsIgnoreCase("LG-H961S") || Build.MODEL.equalsIgnoreCase("LG-H962") || Build.MODEL.equalsIgnoreCase("LG-H968")) {
            // Groups of regional variants are listed one by one because only exact names match. A
            // variant left out falls through to later branches, usually to the fallback.
            deviceCode = 5;
        } else if (Build.MODEL.equalsIgnoreCase("2014011") || Build.MODEL.equalsIgnoreCase("A690") || Build.MODEL.equalsIgnoreCase("A720") || Build.MODEL.equalsIgnoreCase("AMOI A920W") || Build.MODEL.equalsIgnoreCase("AMOI N890") || Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("BIRD A11C") || Build.MODEL.equalsIgnoreCase("C605") || Build.MODEL.equalsIgnoreCase("C8817D") || Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 5952") || Build.MODEL.equalsIgnoreCase("Coolpad 7235") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 7295C") || Build.MODEL.equalsIgnoreCase("Coolpad 7296") || Build.MODEL.equalsIgnoreCase("Coolpad 7298A") || Build.MODEL.equalsIgnoreCase("Coolpad 8297W") || Build.MODEL.equalsIgnoreCase("Coolpad 8675") || Build.MODEL.equalsIgnoreCase("Coolpad 9976A") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DOOV C1") ||
                Build.MODEL.equalsIgnoreCase("DOOV D360") || Build.MODEL.equalsIgnoreCase("DOOV D500") || Build.MODEL.equalsIgnoreCase("DOOV S1") || Build.MODEL.equalsIgnoreCase("DOOV_D50") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("G621-TL00M") || Build.MODEL.equalsIgnoreCase("GN137") || Build.MODEL.equalsIgnoreCase("GN180") || Build.MODEL.equalsIgnoreCase("GN305") ||
                Build.MODEL.equalsIgnoreCase("GN700W") || Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GN9000") || Build.MODEL.equalsIgnoreCase("GT-I9050") || Build.MODEL.equalsIgnoreCase("GT-I9220") || Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("H30-C00") || Build.MODEL.equalsIgnoreCase("H30-U10") || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") ||
                Build.MODEL.equalsIgnoreCase("HM 1SC") || Build.MODEL.equalsIgnoreCase("HS-T950") || Build.MODEL.equalsIgnoreCase("HS-T959") || Build.MODEL.equalsIgnoreCase("HS-U970") || Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC D610t") || Build.MODEL.equalsIgnoreCase("HTC D816t") || Build.MODEL.equalsIgnoreCase("HTC D816w") ||
                Build.MODEL.equalsIgnoreCase("HTC D820u") || Build.MODEL.equalsIgnoreCase("HTC M8St") || Build.MODEL.equalsIgnoreCase("HTC M8t") || Build.MODEL.equalsIgnoreCase("HTC_M8x") || Build.MODEL.equalsIgnoreCase("HTC One X") || Build.MODEL.equalsIgnoreCase("HTC6435LVW") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816D") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T20") || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI U8661") || Build.MODEL.equalsIgnoreCase("HUAWEI U9200") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") ||
                Build.MODEL.equalsIgnoreCase("HS-X8T") || Build.MODEL.equalsIgnoreCase("Jiayu G2") || Build.MODEL.equalsIgnoreCase("JY_G2F") || Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("K-Touch T619") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1") || Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("K-Touch W95") || Build.MODEL.equalsIgnoreCase("KR-CONOR E188") ||
                Build.MODEL.equalsIgnoreCase("LA2-T") || Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A360t") || Build.MODEL.equalsIgnoreCase("Lenovo A560") || Build.MODEL.equalsIgnoreCase("Lenovo A628t") || Build.MODEL.equalsIgnoreCase("Lenovo A630t") || Build.MODEL.equalsIgnoreCase("Lenovo A660") || Build.MODEL.equalsIgnoreCase("Lenovo A668t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A670t") || Build.MODEL.equalsIgnoreCase("Lenovo A708t") || Build.MODEL.equalsIgnoreCase("Lenovo A788t") || Build.MODEL.equalsIgnoreCase("Lenovo A830") || Build.MODEL.equalsIgnoreCase("Lenovo A850+") || Build.MODEL.equalsIgnoreCase("Lenovo A880") || Build.MODEL.equalsIgnoreCase("Lenovo A889") || Build.MODEL.equalsIgnoreCase("Lenovo B6000") || Build.MODEL.equalsIgnoreCase("Lenovo B6000-H") ||
                Build.MODEL.equalsIgnoreCase("Lenovo K920") || Build.MODEL.equalsIgnoreCase("Lenovo P700") || Build.MODEL.equalsIgnoreCase("Lenovo P770") || Build.MODEL.equalsIgnoreCase("Lenovo S660") || Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S850t") || Build.MODEL.equalsIgnoreCase("Lenovo S860e") || Build.MODEL.equalsIgnoreCase("Lenovo S890") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S898t+") || Build.MODEL.equalsIgnoreCase("Lenovo S938t") || Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A780e") ||
                Build.MODEL.equalsIgnoreCase("M1") || Build.MODEL.equalsIgnoreCase("MAX X7") || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("ME722") || Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK") || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 2S") ||
                Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("MX4 Pro") || Build.MODEL.equalsIgnoreCase("N5117") || Build.MODEL.equalsIgnoreCase("N5207") || Build.MODEL.equalsIgnoreCase("NX505J") || Build.MODEL.equalsIgnoreCase("Philips W8355") ||
                Build.MODEL.equalsIgnoreCase("R813T") || Build.MODEL.equalsIgnoreCase("R821T") || Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("R829T") || Build.MODEL.equalsIgnoreCase("R833T") || Build.MODEL.equalsIgnoreCase("R850") || Build.MODEL.equalsIgnoreCase("SCH-P729") ||
                Build.MODEL.equalsIgnoreCase("SM-G5108Q") || Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("T8951") || Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL P301M") || Build.MODEL.equalsIgnoreCase("TCL P728M") || Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("TCL S720T") ||
                Build.MODEL.equalsIgnoreCase("TCL S950") || Build.MODEL.equalsIgnoreCase("TCL S960") || Build.MODEL.equalsIgnoreCase("TD009") || Build.MODEL.equalsIgnoreCase("U8836D") || Build.MODEL.equalsIgnoreCase("UMI_X1") || Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S7t") || Build.MODEL.equalsIgnoreCase("vivo S9") ||
                Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo X5L") || Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("vivo Y22") || Build.MODEL.equalsIgnoreCase("vivo Y27") || Build.MODEL.equalsIgnoreCase("vivo Y3t") || Build.MODEL.equalsIgnoreCase("W960") || Build.MODEL.equalsIgnoreCase("X909T") ||
                Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("Y3t") || Build.MODEL.equalsIgnoreCase("Y511-U00") || Build.MODEL.equalsIgnoreCase("ZTE G717C") || Build.MODEL.equalsIgnoreCase("ZTE N880G") || Build.MODEL.equalsIgnoreCase("ZTE N881F") || Build.MODEL.equalsIgnoreCase("ZTE N980") || Build.MODEL.equalsIgnoreCase("ZTE Q201T") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q501T") || Build.MODEL.equalsIgnoreCase("ZTE Q501U") || Build.MODEL.equalsIgnoreCase("ZTE U795") || Build.MODEL.equalsIgnoreCase("ZTE U818") || Build.MODEL.equalsIgnoreCase("ZTE U879") || Build.MODEL.equalsIgnoreCase("ZTE U960E") || Build.MODEL.equalsIgnoreCase("ZTE U960s2") || Build.MODEL.equalsIgnoreCase("ZTE U960s3") || Build.MODEL.equalsIgnoreCase("ZTE U968") ||
                Build.MODEL.equalsIgnoreCase("ZTE U988S") || Build.MODEL.equalsIgnoreCase("ZTE V967S") || Build.MODEL.equalsIgnoreCase("ZTE-U969") ||
                Build.MODEL.equalsIgnoreCase("M571C") || Build.MODEL.equalsIgnoreCase("MX5") || Build.MODEL.equalsIgnoreCase("M578C") || Build.MODEL.equalsIgnoreCase("m2") || Build.MODEL.equalsIgnoreCase("PRO 5") || Build.MODEL.equalsIgnoreCase("PRO 6 Plus") || Build.MODEL.equalsIgnoreCase("LF5017") ||
                Build.MODEL.equalsIgnoreCase("IM-100S") || Build.MODEL.equalsIgnoreCase("ONEPLUS A5000") ||
                isSonyC68xx	) {
            // isSonyC68xx contributes here only for models that the code 0 branch has not already
            // taken.
            deviceCode = 4;
        } else if (Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter")
                || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("DROID3") || Build.MODEL.equalsIgnoreCase("HYUNDAI H6") || Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("V62A") || Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("XT882")
                || Build.MODEL.equalsIgnoreCase("LG-F240S") || Build.MODEL.equalsIgnoreCase("LG-F650S") || Build.MODEL.equalsIgnoreCase("LG-F200S") || Build.MODEL.equalsIgnoreCase("LGM-K121S") || Build.MODEL.equalsIgnoreCase("SHV-E140S") || Build.MODEL.equalsIgnoreCase("TG-L800S")) {
            // Must stay ahead of the Motorola manufacturer branch. Motorola models listed here,
            // such as "XT882", would otherwise get 1.
            deviceCode = 3;
        } else if (Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-I9128") || Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("GT-S7568") || Build.MODEL.equalsIgnoreCase("HTC 802d") || Build.MODEL.equalsIgnoreCase("HTC 802t") || Build.MODEL.equalsIgnoreCase("HTC 802w") ||
                Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A828t") || Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("ME525+") || Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("SM-T111M") ||
                Build.MODEL.equalsIgnoreCase("U701T") || Build.MODEL.equalsIgnoreCase("ZTE U880s")) {
            // Pinned to 2 explicitly, so these models keep 2 even when fallbackFlag is false.
            deviceCode = 2;
        } else if (Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.MODEL.equalsIgnoreCase("Galaxy Nexus") || Build.MODEL.equalsIgnoreCase("Lenovo P70") || Build.MODEL.equalsIgnoreCase("MI 4LTE") || Build.MODEL.equalsIgnoreCase("Nexus S") ||
                Build.MODEL.equalsIgnoreCase("S36h") || Build.MODEL.equalsIgnoreCase("T9200") || Build.MODEL.equalsIgnoreCase("U9500") || Build.MODEL.equalsIgnoreCase("vivo S7i(t)") || Build.MODEL.equalsIgnoreCase("XT1058")
                || isSamsungGalaxyS4Plus || isSamsungGalaxyTab10) {
            // Any device whose manufacturer is Motorola lands here unless an earlier branch
            // matched it. Moving this branch higher would reassign every Motorola model listed
            // above to 1.
            deviceCode = 1;
        } else if (isSamsungSmN910) {
            // Kept last among the model rules so that SM-N910 variants listed by name in earlier
            // groups keep those codes.
            deviceCode = 0;
        } else {
            // Devices matching nothing above get 2 by default, since fallbackFlag starts true, or
            // 0 once it is false.
            deviceCode = fallbackFlag ? 2 : 0;
        }


        // The same inputs always give the same code, because only Build values and the static
        // flags are read.
        return deviceCode;
    }

    /**
     * These flags are static final, so they are computed once when the class is initialized and do
     * not follow later changes to the device strings. The model test uses contains, so "SM-G900"
     * also matches "SM-G900F", "SM-G9008W" or any model holding that text anywhere. It does not
     * match "SM-G906S", which only the prefix branch in getAudioSource covers.
     */
    private static final boolean isSamsungGalaxyS6 = ( manufacturerUpper.equalsIgnoreCase( "Samsung" ) &&
            modelUpper.contains( "SM-G900" ) );

    // Listed models and matching device families give audio source 6 (voice recognition), all
    // other devices 1 (microphone).
    private static int getAudioSource() {
        // The SM-G906 prefix test below runs only when the long condition fails. It uppercases
        // with a fixed locale, so its result does not depend on the device language.
        int type;
        // This flag is checked before any model test, so while it is true every device, listed or
        // not, gets type 1.
        if (disabled) {
            return 1;
        }

        // Each literal is compared to the whole of Build.MODEL, ignoring case. So "vivo X5L"
        // matches "VIVO X5L" but not "vivo X5L 2", and a model that only shares a prefix or
        // substring needs its own entry or one of the family flags below. Because && binds tighter
        // than ||, each KFFOWI line is one unit: that model gives type 6 only when
        // Build.MANUFACTURER is "Amazon" or "amzn", in any case. A few literals appear twice;
        // under || a repeat cannot change the result.
        if (Build.MODEL.equalsIgnoreCase("2013023")
                || Build.MODEL.equalsIgnoreCase("2014011")
                || Build.MODEL.equalsIgnoreCase("2014811")
                || Build.MODEL.equalsIgnoreCase("2014812")
                || Build.MODEL.equalsIgnoreCase("2014813")
                || Build.MODEL.equalsIgnoreCase("2014817")
                || Build.MODEL.equalsIgnoreCase("3005")
                || Build.MODEL.equalsIgnoreCase("35G")
                || Build.MODEL.equalsIgnoreCase("ADR6410LVW")
                || Build.MODEL.equalsIgnoreCase("AMOI N890")
                || Build.MODEL.equalsIgnoreCase("AUX V950")
                || Build.MODEL.equalsIgnoreCase("C8817D")
                || Build.MODEL.equalsIgnoreCase("Che1-CL10")
                || Build.MODEL.equalsIgnoreCase("Che1-CL20")
                || Build.MODEL.equalsIgnoreCase("Coolpad 5892")
                || Build.MODEL.equalsIgnoreCase("Coolpad 5952")
                || Build.MODEL.equalsIgnoreCase("Coolpad 7295C")
                || Build.MODEL.equalsIgnoreCase("Coolpad 7296")
                || Build.MODEL.equalsIgnoreCase("Coolpad 7298A")
                || Build.MODEL.equalsIgnoreCase("Coolpad 7620L")
                || Build.MODEL.equalsIgnoreCase("Coolpad 8297")
                || Build.MODEL.equalsIgnoreCase("Coolpad 8297W")
                || Build.MODEL.equalsIgnoreCase("Coolpad 8670")
                || Build.MODEL.equalsIgnoreCase("Coolpad 8675")
                || Build.MODEL.equalsIgnoreCase("Coolpad 8690")
                || Build.MODEL.equalsIgnoreCase("Coolpad 9976A")
                || Build.MODEL.equalsIgnoreCase("Coolpad8295M")
                || Build.MODEL.equalsIgnoreCase("Coolpad8720Q")
                || Build.MODEL.equalsIgnoreCase("DOOV C1")
                || Build.MODEL.equalsIgnoreCase("DOOV D500")
                || Build.MODEL.equalsIgnoreCase("DOOV S1")
                || Build.MODEL.equalsIgnoreCase("DOOV S2L")
                || Build.MODEL.equalsIgnoreCase("DROID X2")
                || Build.MODEL.equalsIgnoreCase("E2053")
                || Build.MODEL.equalsIgnoreCase("G17")
                || Build.MODEL.equalsIgnoreCase("G621-TL00M")
                || Build.MODEL.equalsIgnoreCase("G630-U20")
                || Build.MODEL.equalsIgnoreCase("GHONG W100")
                || Build.MODEL.equalsIgnoreCase("GN137")
                || Build.MODEL.equalsIgnoreCase("GN151")
                || Build.MODEL.equalsIgnoreCase("GN705T")
                || Build.MODEL.equalsIgnoreCase("GN9000")
                || Build.MODEL.equalsIgnoreCase("GT-I9050")
                || Build.MODEL.equalsIgnoreCase("GT-I9128")
                || Build.MODEL.equalsIgnoreCase("GT-I9200")
                || Build.MODEL.equalsIgnoreCase("GT-I9220")
                || Build.MODEL.equalsIgnoreCase("GT-I9300")
                || Build.MODEL.equalsIgnoreCase("GT-I9300I")
                || Build.MODEL.equalsIgnoreCase("GT-I9308")
                || Build.MODEL.equalsIgnoreCase("GT-N7005")
                || Build.MODEL.equalsIgnoreCase("GT-P5210")
                || Build.MODEL.equalsIgnoreCase("GT-P5220")
                || Build.MODEL.equalsIgnoreCase("GT-S6810L")
                || Build.MODEL.equalsIgnoreCase("GT-S7278")
                || Build.MODEL.equalsIgnoreCase("H30-C00")
                || Build.MODEL.equalsIgnoreCase("H30-T00")
                || Build.MODEL.equalsIgnoreCase("H30-U10")
                || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2")
                || Build.MODEL.equalsIgnoreCase("HM 1SC")
                || Build.MODEL.equalsIgnoreCase("HM 1SW")
                || Build.MODEL.equalsIgnoreCase("HTC 5088")
                || Build.MODEL.equalsIgnoreCase("HTC 802d")
                || Build.MODEL.equalsIgnoreCase("HTC 8060")
                || Build.MODEL.equalsIgnoreCase("HTC 9060")
                || Build.MODEL.equalsIgnoreCase("HTC D516t")
                || Build.MODEL.equalsIgnoreCase("HTC D610t")
                || Build.MODEL.equalsIgnoreCase("HTC D816t")
                || Build.MODEL.equalsIgnoreCase("HTC D816v")
                || Build.MODEL.equalsIgnoreCase("HTC D816w")
                || Build.MODEL.equalsIgnoreCase("HTC D826t")
                || Build.MODEL.equalsIgnoreCase("HTC M8Sd")
                || Build.MODEL.equalsIgnoreCase("HTC M8St")
                || Build.MODEL.equalsIgnoreCase("HTC M8t")
                || Build.MODEL.equalsIgnoreCase("HTC_M8x")
                || Build.MODEL.equalsIgnoreCase("HTC One")
                || Build.MODEL.equalsIgnoreCase("HTC One X+")
                || Build.MODEL.equalsIgnoreCase("HTC One_M8")
                || Build.MODEL.equalsIgnoreCase("HTC T329t")
                || Build.MODEL.equalsIgnoreCase("HTC X920e")
                || Build.MODEL.equalsIgnoreCase("HUAWEI C8816")
                || Build.MODEL.equalsIgnoreCase("HUAWEI C8816D")
                || Build.MODEL.equalsIgnoreCase("HUAWEI C8817E")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G718")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T20")
                || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI SC-CL00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI U8661")
                || Build.MODEL.equalsIgnoreCase("HUAWEI U9200")
                || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01")
                || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151")
                || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI Y560-L01")
                || Build.MODEL.equalsIgnoreCase("HS-T959")
                || Build.MODEL.equalsIgnoreCase("HS-U970")
                || Build.MODEL.equalsIgnoreCase("HS-X8T")
                || Build.MODEL.equalsIgnoreCase("JY_G2F")
                || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1")
                || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 2")
                || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3")
                || Build.MODEL.equalsIgnoreCase("K-Touch W619")
                || Build.MODEL.equalsIgnoreCase("K-Touch W95")
                || Build.MODEL.equalsIgnoreCase("KR-CONOR E188")
                || Build.MODEL.equalsIgnoreCase("LA2-T")
                || Build.MODEL.equalsIgnoreCase("Lenovo A278t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A308t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A316i")
                || Build.MODEL.equalsIgnoreCase("Lenovo A320t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A360t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A366t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A500")
                || Build.MODEL.equalsIgnoreCase("Lenovo A560")
                || Build.MODEL.equalsIgnoreCase("Lenovo A5800-D")
                || Build.MODEL.equalsIgnoreCase("Lenovo A628t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A65")
                || Build.MODEL.equalsIgnoreCase("Lenovo A670t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A708t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A765e")
                || Build.MODEL.equalsIgnoreCase("Lenovo A766")
                || Build.MODEL.equalsIgnoreCase("Lenovo A788t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A820t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A828t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A830")
                || Build.MODEL.equalsIgnoreCase("Lenovo A850+")
                || Build.MODEL.equalsIgnoreCase("Lenovo A880")
                || Build.MODEL.equalsIgnoreCase("Lenovo A889")
                || Build.MODEL.equalsIgnoreCase("Lenovo B6000")
                || Build.MODEL.equalsIgnoreCase("Lenovo B6000-H")
                || Build.MODEL.equalsIgnoreCase("Lenovo K30-T")
                || Build.MODEL.equalsIgnoreCase("Lenovo K910")
                || Build.MODEL.equalsIgnoreCase("Lenovo K920")
                || Build.MODEL.equalsIgnoreCase("Lenovo P70")
                || Build.MODEL.equalsIgnoreCase("Lenovo P700")
                || Build.MODEL.equalsIgnoreCase("Lenovo S660")
                || Build.MODEL.equalsIgnoreCase("Lenovo S820")
                || Build.MODEL.equalsIgnoreCase("Lenovo S860e")
                || Build.MODEL.equalsIgnoreCase("Lenovo S898t+")
                || Build.MODEL.equalsIgnoreCase("Lenovo S930")
                || Build.MODEL.equalsIgnoreCase("Lenovo S938t")
                || Build.MODEL.equalsIgnoreCase("Lenovo S939")
                || Build.MODEL.equalsIgnoreCase("Lenovo S968t")
                || Build.MODEL.equalsIgnoreCase("Lenovo Z2")
                || Build.MODEL.equalsIgnoreCase("LG-D802")
                || Build.MODEL.equalsIgnoreCase("LG-E970")
                || Build.MODEL.equalsIgnoreCase("LG-E975")
                || Build.MODEL.equalsIgnoreCase("LG-F160K")
                || Build.MODEL.equalsIgnoreCase("LG-F200L")
                || Build.MODEL.equalsIgnoreCase("LG-H959")
                || Build.MODEL.equalsIgnoreCase("LG-P990")
                || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e")
                || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A780e")
                || Build.MODEL.equalsIgnoreCase("LT26i")
                || Build.MODEL.equalsIgnoreCase("LT28at")
                || Build.MODEL.equalsIgnoreCase("LT30at")
                || Build.MODEL.equalsIgnoreCase("M1")
                || Build.MODEL.equalsIgnoreCase("m1 note")
                || Build.MODEL.equalsIgnoreCase("MB855")
                || Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK")
                || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0")
                || Build.MODEL.equalsIgnoreCase("MI 2SC")
                || Build.MODEL.equalsIgnoreCase("MI 4LTE")
                || Build.MODEL.equalsIgnoreCase("MI 4W")
                || Build.MODEL.equalsIgnoreCase("MT27i")
                || Build.MODEL.equalsIgnoreCase("MT620")
                || Build.MODEL.equalsIgnoreCase("MyPhone Rio Craze 3G")
                || Build.MODEL.equalsIgnoreCase("N5117")
                || Build.MODEL.equalsIgnoreCase("NX505J")
                || Build.MODEL.equalsIgnoreCase("R2017")
                || Build.MODEL.equalsIgnoreCase("R819T")
                || Build.MODEL.equalsIgnoreCase("R827T")
                || Build.MODEL.equalsIgnoreCase("R831S")
                || Build.MODEL.equalsIgnoreCase("R833T")
                || Build.MODEL.equalsIgnoreCase("R850")
                || Build.MODEL.equalsIgnoreCase("S36h")
                || Build.MODEL.equalsIgnoreCase("S39h")
                || Build.MODEL.equalsIgnoreCase("SCH-I415")
                || Build.MODEL.equalsIgnoreCase("SCH-I739")
                || Build.MODEL.equalsIgnoreCase("SCH-I869")
                || Build.MODEL.equalsIgnoreCase("SCH-i889")
                || Build.MODEL.equalsIgnoreCase("SCH-P729")
                || Build.MODEL.equalsIgnoreCase("SM-A5000")
                || Build.MODEL.equalsIgnoreCase("SM-A700FD")
                || Build.MODEL.equalsIgnoreCase("SM-G5108Q")
                || Build.MODEL.equalsIgnoreCase("SM-G5308W")
                || Build.MODEL.equalsIgnoreCase("SM-G7508Q")
                || Build.MODEL.equalsIgnoreCase("T1")
                || Build.MODEL.equalsIgnoreCase("T8620")
                || Build.MODEL.equalsIgnoreCase("TC55")
                || Build.MODEL.equalsIgnoreCase("TCL J720")
                || Build.MODEL.equalsIgnoreCase("TCL P301M")
                || Build.MODEL.equalsIgnoreCase("TCL P308L")
                || Build.MODEL.equalsIgnoreCase("TCL P728M")
                || Build.MODEL.equalsIgnoreCase("TCL S700")
                || Build.MODEL.equalsIgnoreCase("TCL S720T")
                || Build.MODEL.equalsIgnoreCase("TCL S950")
                || Build.MODEL.equalsIgnoreCase("TCL S960")
                || Build.MODEL.equalsIgnoreCase("U701")
                || Build.MODEL.equalsIgnoreCase("U707T")
                || Build.MODEL.equalsIgnoreCase("U8510")
                || Build.MODEL.equalsIgnoreCase("V188")
                || Build.MODEL.equalsIgnoreCase("vivo E3")
                || Build.MODEL.equalsIgnoreCase("vivo S7")
                || Build.MODEL.equalsIgnoreCase("vivo S9")
                || Build.MODEL.equalsIgnoreCase("vivo V2")
                || Build.MODEL.equalsIgnoreCase("vivo X1")
                || Build.MODEL.equalsIgnoreCase("vivo X3L")
                || Build.MODEL.equalsIgnoreCase("vivo X3V")
                || Build.MODEL.equalsIgnoreCase("vivo X5L")
                || Build.MODEL.equalsIgnoreCase("vivo X5Max L")
                || Build.MODEL.equalsIgnoreCase("vivo X5pro D")
                || Build.MODEL.equalsIgnoreCase("vivo X5S L")
                || Build.MODEL.equalsIgnoreCase("vivo X5V")
                || Build.MODEL.equalsIgnoreCase("vivo X710L")
                || Build.MODEL.equalsIgnoreCase("vivo Y13")
                || Build.MODEL.equalsIgnoreCase("vivo Y13L")
                || Build.MODEL.equalsIgnoreCase("vivo Y15T")
                || Build.MODEL.equalsIgnoreCase("vivo Y20T")
                || Build.MODEL.equalsIgnoreCase("vivo Y22")
                || Build.MODEL.equalsIgnoreCase("vivo Y23L")
                || Build.MODEL.equalsIgnoreCase("vivo Y27")
                || Build.MODEL.equalsIgnoreCase("vivo Y29L")
                || Build.MODEL.equalsIgnoreCase("VS840 4G")
                || Build.MODEL.equalsIgnoreCase("VS920 4G")
                || Build.MODEL.equalsIgnoreCase("VS930 4G")
                || Build.MODEL.equalsIgnoreCase("X909T")
                || Build.MODEL.equalsIgnoreCase("XM50h")
                || Build.MODEL.equalsIgnoreCase("XM50t")
                || Build.MODEL.equalsIgnoreCase("XT1032")
                || Build.MODEL.equalsIgnoreCase("XT702")
                || Build.MODEL.equalsIgnoreCase("XT882")
                || Build.MODEL.equalsIgnoreCase("Y3t")
                || Build.MODEL.equalsIgnoreCase("Y511-U00")
                || Build.MODEL.equalsIgnoreCase("ZTE G717C")
                || Build.MODEL.equalsIgnoreCase("ZTE Grand S")
                || Build.MODEL.equalsIgnoreCase("ZTE N880G")
                || Build.MODEL.equalsIgnoreCase("ZTE N881F")
                || Build.MODEL.equalsIgnoreCase("ZTE N980")
                || Build.MODEL.equalsIgnoreCase("ZTE Q201T")
                || Build.MODEL.equalsIgnoreCase("ZTE Q501T")
                || Build.MODEL.equalsIgnoreCase("ZTE Q501U")
                || Build.MODEL.equalsIgnoreCase("ZTE Q503U")
                || Build.MODEL.equalsIgnoreCase("ZTE Q505T")
                || Build.MODEL.equalsIgnoreCase("ZTE Q802T")
                || Build.MODEL.equalsIgnoreCase("ZTE U5S")
                || Build.MODEL.equalsIgnoreCase("ZTE U795")
                || Build.MODEL.equalsIgnoreCase("ZTE U818")
                || Build.MODEL.equalsIgnoreCase("ZTE U879")
                || Build.MODEL.equalsIgnoreCase("ZTE U960s2")
                || Build.MODEL.equalsIgnoreCase("ZTE U968")
                || Build.MODEL.equalsIgnoreCase("ZTE U988S")
                || Build.MODEL.equalsIgnoreCase("ZTE V967S")
                || Build.MODEL.equalsIgnoreCase("ZTE-U969")
                || Build.MODEL.equalsIgnoreCase("SM-A5009")
                || Build.MODEL.equalsIgnoreCase("SM-A500M")
                || Build.MODEL.equalsIgnoreCase("SM-E500M")
                || Build.MODEL.equalsIgnoreCase("MotoE2")
                || Build.MODEL.equalsIgnoreCase("SM-G5306W")
                || Build.MODEL.equalsIgnoreCase("SM-G3556D")
                || Build.MODEL.equalsIgnoreCase("SM-E7000")
                || Build.MODEL.equalsIgnoreCase("V.35")
                || Build.MODEL.equalsIgnoreCase("M571C")
                || Build.MODEL.equalsIgnoreCase("MX5")
                || Build.MODEL.equalsIgnoreCase("HTC M9w")
                || Build.MODEL.equalsIgnoreCase("HTC Desire EYE")
                || Build.MODEL.equalsIgnoreCase("X600")
                || Build.MODEL.equalsIgnoreCase("ASUS_Z00ADB")
                || Build.MODEL.equalsIgnoreCase("L823")
                || Build.MODEL.equalsIgnoreCase("Lenovo X2Pt5")
                || Build.MODEL.equalsIgnoreCase("SM-E7009")
                || Build.MODEL.equalsIgnoreCase("SM-N9100")
                || Build.MODEL.equalsIgnoreCase("vivo Y923")
                || Build.MODEL.equalsIgnoreCase("vivo X3S W")
                || Build.MODEL.equalsIgnoreCase("SM-A8000")
                || Build.MODEL.equalsIgnoreCase("SM-N9108V")
                || Build.MODEL.equalsIgnoreCase("SM-N9106W")
                || Build.MODEL.equalsIgnoreCase("vivo Y927")
                || Build.MODEL.equalsIgnoreCase("D5106")
                || Build.MODEL.equalsIgnoreCase("XT1008")
                || Build.MODEL.equalsIgnoreCase("PMID705GTV")
                || Build.MODEL.equalsIgnoreCase("LG-D680")
                || Build.MODEL.equalsIgnoreCase("ASUS_Z00AD")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G630-U00")
                || Build.MODEL.equalsIgnoreCase("M463C")
                || Build.MODEL.equalsIgnoreCase("vivo X5Max V")
                || Build.MODEL.equalsIgnoreCase("HTC 809d")
                || Build.MODEL.equalsIgnoreCase("SM-N9150")
                || Build.MODEL.equalsIgnoreCase("HTC D820t")
                || Build.MODEL.equalsIgnoreCase("HTC 8088")
                || Build.MODEL.equalsIgnoreCase("SM-N916S")
                || Build.MODEL.equalsIgnoreCase("HTC M8d")
                || Build.MODEL.equalsIgnoreCase("HTC M8Sw")
                || Build.MODEL.equalsIgnoreCase("DOOV D800")
                || Build.MODEL.equalsIgnoreCase("HTC D826d")
                || Build.MODEL.equalsIgnoreCase("XT1079")
                || Build.MODEL.equalsIgnoreCase("YQ601")
                || Build.MODEL.equalsIgnoreCase("MotoE2")
                || Build.MODEL.equalsIgnoreCase("XT1095")
                || Build.MODEL.equalsIgnoreCase("E2104")
                || Build.MODEL.equalsIgnoreCase("D2004")
                || Build.MODEL.equalsIgnoreCase("E2306")
                || Build.MODEL.equalsIgnoreCase("X800+")
                || Build.MODEL.equalsIgnoreCase("vivo Y613F")
                || Build.MODEL.equalsIgnoreCase("SCL-AL00")
                || Build.MODEL.equalsIgnoreCase("A51")
                || Build.MODEL.equalsIgnoreCase("Lenovo Z90-7")
                || Build.MODEL.equalsIgnoreCase("8676-A01")
                || Build.MODEL.equalsIgnoreCase("M578C")
                || Build.MODEL.equalsIgnoreCase("8681-M02")
                || Build.MODEL.equalsIgnoreCase("G620S-UL00")
                || Build.MODEL.equalsIgnoreCase("m2")
                || Build.MODEL.equalsIgnoreCase("A31c")
                || Build.MODEL.equalsIgnoreCase("ZTE V815W")
                || Build.MODEL.equalsIgnoreCase("X-pad SHINE 8.1 3G (revision 2)")
                || Build.MODEL.equalsIgnoreCase("MediaPad 10 Link+")
                || Build.MODEL.equalsIgnoreCase("X1 7.0")
                || Build.MODEL.equalsIgnoreCase("ZTE Q806T")
                || Build.MODEL.equalsIgnoreCase("Nexus 6P")
                || Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                || Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("amzn")
                || Build.MODEL.equalsIgnoreCase("HM NOTE 1S")
                || Build.MODEL.equalsIgnoreCase("vivo Y33")
                || Build.MODEL.equalsIgnoreCase("SM-G6000")
                || Build.MODEL.equalsIgnoreCase("HUAWEI TIT-AL00")
                || Build.MODEL.equalsIgnoreCase("vivo X6D")
                || Build.MODEL.equalsIgnoreCase("HUAWEI SC-UL10")
                || Build.MODEL.equalsIgnoreCase("HUAWEI TIT-TL00")
                || Build.MODEL.equalsIgnoreCase("Letv X500")
                || Build.MODEL.equalsIgnoreCase("SM-J3109")
                || Build.MODEL.equalsIgnoreCase("m1 metal")
                || Build.MODEL.equalsIgnoreCase("PRO 5")
                || Build.MODEL.equalsIgnoreCase("X900")
                || Build.MODEL.equalsIgnoreCase("ASUS_Z007")
                || Build.MODEL.equalsIgnoreCase("SM-A5100")
                || Build.MODEL.equalsIgnoreCase("SM-A7100")
                || Build.MODEL.equalsIgnoreCase("SM-A9000")
                || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547")
                || Build.MODEL.equalsIgnoreCase("Lenovo A2010-a")
                || Build.MODEL.equalsIgnoreCase("SM-G9300")
                || Build.MODEL.equalsIgnoreCase("SM-N915S")
                || Build.MODEL.equalsIgnoreCase("LG-H860")
                || Build.MODEL.equalsIgnoreCase("LG-F700K")
                || Build.MODEL.equalsIgnoreCase("PRO 6")
                || Build.MODEL.equalsIgnoreCase("LG-H868")
                || Build.MODEL.equalsIgnoreCase("IM-A840S")
                || Build.MODEL.equalsIgnoreCase("ZUK Z2131")
                || Build.MODEL.equalsIgnoreCase("SM-G530F")
                || Build.MODEL.equalsIgnoreCase("SM-A500F")
                || Build.MODEL.equalsIgnoreCase("ONEPLUS A3000")
                || Build.MODEL.equalsIgnoreCase("HTC M10u")
                || Build.MODEL.equalsIgnoreCase("GN8003")
                || Build.MODEL.equalsIgnoreCase("MX6")
                || Build.MODEL.equalsIgnoreCase("M1 E")
                || Build.MODEL.equalsIgnoreCase("Le X620")
                || Build.MODEL.equalsIgnoreCase("Le X820")
                || Build.MODEL.equalsIgnoreCase("LG-F600L")
                || Build.MODEL.equalsIgnoreCase("SM-J110M")
                || Build.MODEL.equalsIgnoreCase("Redmi Pro")
                || Build.MODEL.equalsIgnoreCase("MI MAX")
                || Build.MODEL.equalsIgnoreCase("Redmi Note 4")
                || Build.MODEL.equalsIgnoreCase("PRO 6s")
                || Build.MODEL.equalsIgnoreCase("Pixel XL")
                || Build.MODEL.equalsIgnoreCase("Pixel")
                || Build.MODEL.equalsIgnoreCase("LG-F800S")
                || Build.MODEL.equalsIgnoreCase("PRO 6 Plus")
                || Build.MODEL.equalsIgnoreCase("LG-F800K")
                || Build.MODEL.equalsIgnoreCase("LG-F800")
                || Build.MODEL.equalsIgnoreCase("LG-F800S")
                || Build.MODEL.equalsIgnoreCase("LG-F800L")
                || Build.MODEL.equalsIgnoreCase("LG-H910")
                || Build.MODEL.equalsIgnoreCase("LG-H915")
                || Build.MODEL.equalsIgnoreCase("LG-H990DS")
                || Build.MODEL.equalsIgnoreCase("LG-H990N")
                || Build.MODEL.equalsIgnoreCase("LG-H990T")
                || Build.MODEL.equalsIgnoreCase("LG-LS997")
                || Build.MODEL.equalsIgnoreCase("LG-VS995")
                || Build.MODEL.equalsIgnoreCase("LG-US996")
                || Build.MODEL.equalsIgnoreCase("LG-H918")
                || Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F")
                || Build.MODEL.equalsIgnoreCase("LGM-G600S")
                || Build.MODEL.equalsIgnoreCase("SM-G955N")
                || Build.MODEL.equalsIgnoreCase("LG-F510S")
                || Build.MODEL.equalsIgnoreCase("SM-G950N")
                || Build.MODEL.equalsIgnoreCase("LG-F160S")
                || Build.MODEL.equalsIgnoreCase("LG-SU660")
                || Build.MODEL.equalsIgnoreCase("LG-F180S")
                || Build.MODEL.equalsIgnoreCase("LG-F700S")
                || Build.MODEL.equalsIgnoreCase("IM-100S")
                || Build.MODEL.equalsIgnoreCase("IM-A900S")
                || Build.MODEL.equalsIgnoreCase("IM-A890S")
                || Build.MODEL.equalsIgnoreCase("IM-A910S")
                || Build.MODEL.equalsIgnoreCase("IM-A850S")
                || Build.MODEL.equalsIgnoreCase("IM-A870S")
                || Build.MODEL.equalsIgnoreCase("SM-A500S")
                || Build.MODEL.equalsIgnoreCase("SHV-E120S")
                || Build.MODEL.equalsIgnoreCase("SHV-E160S")
                || Build.MODEL.equalsIgnoreCase("SHV-E170S")
                || Build.MODEL.equalsIgnoreCase("SM-A800S")
                || Build.MODEL.equalsIgnoreCase("SM-G850S")
                || Build.MODEL.equalsIgnoreCase("SHV-E110S")
                || Build.MODEL.equalsIgnoreCase("SM-A700S")
                || Build.MODEL.equalsIgnoreCase("SM-G600S")
                || Build.MODEL.equalsIgnoreCase("TG-L900S")
                || Build.MODEL.equalsIgnoreCase("LG-F240S")
                || Build.MODEL.equalsIgnoreCase("LG-F650S")
                || Build.MODEL.equalsIgnoreCase("LG-F200S")
                || Build.MODEL.equalsIgnoreCase("LGM-K121S")
                || Build.MODEL.equalsIgnoreCase("SHV-E140S")
                || Build.MODEL.equalsIgnoreCase("TG-L800S")
                || Build.MODEL.equalsIgnoreCase("LG-H900")
                || Build.MODEL.equalsIgnoreCase("LG-H901")
                || Build.MODEL.equalsIgnoreCase("LG-H960")
                || Build.MODEL.equalsIgnoreCase("LG-F600")
                || Build.MODEL.equalsIgnoreCase("LG-F600S")
                || Build.MODEL.equalsIgnoreCase("LG-F600K")
                || Build.MODEL.equalsIgnoreCase("LG-F600L")
                || Build.MODEL.equalsIgnoreCase("LG-VS990")
                || Build.MODEL.equalsIgnoreCase("LG-H961N")
                || Build.MODEL.equalsIgnoreCase("LG-H961S")
                || Build.MODEL.equalsIgnoreCase("LG-H962")
                || Build.MODEL.equalsIgnoreCase("LG-H968")
                || Build.MODEL.equalsIgnoreCase("SM-A500L")
                || Build.MODEL.equalsIgnoreCase("IM-A900K")
                || Build.MODEL.equalsIgnoreCase("SM-N920K")
                || Build.MODEL.equalsIgnoreCase("ONEPLUS A5000")

                || isMotorolaXt106x
                || isSamsungGalaxyS4Family
                || isSamsungGalaxyS6
                || isSamsungGalaxyTab
                || isSamsungN900
                || isSamsungSmN910
                || isSonyC6902Family
                || isSonyD65xx
                || isSonyC68xx
        ) {
            // The family flags at the end of the condition are read only when no literal matched.
            // They are already-computed constants, so their order among themselves has no effect.
            type = 6;
        }
        else if (Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G906")) {
            // Catches SM-G906 variants, which the SM-G900 substring in isSamsungGalaxyS6 does not
            // match.
            type = 6;
        }
        else {
            // Any device not matched above falls through to 1, including one whose model differs
            // from a listed literal only by a suffix.
            type = 1;
        }

        // Only 1 or 6 can be returned.
        return type;
    }
}
