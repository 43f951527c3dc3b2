/*
 * Keeps the audio link's settings and session state in static fields, and works out a set of
 * device gates once, at class load, from Build.MANUFACTURER and Build.MODEL. Manufacturer tests
 * compare the raw string ignoring case. Model tests run on an uppercased copy, some by substring
 * and some by exact match. The only code that runs is the static block, which fills largePcm and
 * then sets deviceType once every flag above it holds its final value.
 */
package com.bbpos.codec;

import android.content.Context;
import android.os.Build;
import java.util.Locale;

/**
 * Shared static state and device model checks for the audio link.
 */
class ControllerConfig {

    // --- Debug / Compatibility toggles (flags) ---
    private static boolean isDisabled = false;
    /**
     * fallbackFlag starts true while the other three toggles start false. All four are private, so
     * only code inside this class can read or flip them.
     */
    private static boolean fallbackFlag = true;
    private static boolean altFlag = false;
    /**
     * useAlternateMode is a separate field from the protected bUseAlternateMode declared below;
     * setting one leaves the other unchanged.
     */
    private static boolean useAlternateMode = false;

    // Manufacturer/model-driven feature gates
    private static boolean isSonyDevice = Build.MANUFACTURER.equalsIgnoreCase("SONY");
    /**
     * Build.MANUFACTURER is read once when the class loads, so these gates are fixed for the life
     * of the process.
     */
    private static boolean isNarrowNeedAudioJack = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA")
                                                || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD")
                                                || Build.MANUFACTURER.equalsIgnoreCase("ZTE");

    /**
     * lockObject is private and final, so any lock taken on it is confined to this class and
     * always uses the same monitor.
     */
    private static final Object lockObject = new Object();

    // Byte pattern 1..254, filled in the static initializer
    protected static final byte[] largePcm;
    /**
     * Each element is an independent constant; changing one entry shifts behaviour only where that
     * index is read.
     */
    private static final boolean[] supportedStates = new boolean[] { false, true };
    /**
     * These two-element arrays accept only index 0 or 1; any other index throws
     * ArrayIndexOutOfBoundsException. final fixes the array reference, not its elements.
     */
    private static final int[] outputEncodings = new int[] { 6, 1 };
    /**
     * diffDataRate5 and diffDataRate6 differ only in their first element (16 versus 1); the
     * remaining three rates are the same.
     */
    private static final int[] diffDataRate5 = new int[] { 16, 25, 50, 100 };
    private static final int[] diffDataRate6 = new int[] { 1, 25, 50, 100 };
    private static final int[] gainOffset = new int[] { 0, 1 };
    /**
     * Holds eight bytes. Being protected and final, the reference cannot change, yet any class in
     * the package can overwrite an element, and every reader then sees the new byte.
     */
    protected static final byte[] singleByteZeroArray = { (byte) 0xE3, (byte) 0x96, (byte) 0x3F, (byte) 0x91,
            (byte) 0xFF, (byte) 0xC2, (byte) 0xBB, (byte) 0x81 };

    /**
     * Everything from here down is static, so each value is shared by every user of the audio link
     * in the process. Resetting one also affects any other caller that reads it.
     */
    protected static boolean isPlaying = false;
    /**
     * Object fields without an initializer, such as mReader, mWriter, handlerThread, _context and
     * both listeners, stay null until something assigns them, so each use has to allow for null.
     */
    protected static CommandRequest mReader;
    protected static CommLink mWriter;
    protected static ApduCommand handlerThread;
    /**
     * Held statically, so the Context stays referenced until this field is overwritten or cleared.
     */
    protected static Context _context;
    /**
     * Primitive fields without an initializer take the Java defaults: 0 for the int and byte
     * fields, 0.0 for FAILED_RATE and twoToTwoFiftyFiveDouble, and false for the booleans.
     */
    protected static byte UNBELIEVABLE_BYTE;
    protected static boolean bUseAlternateMode;
    protected static boolean connected;
    protected static boolean isRecording = false;
    protected static boolean isDetectionEnabledValue;
    protected static double FAILED_RATE;
    protected static int WHEN_NOTHING_RECEIVED;
    /**
     * deviceType is the one field here that the static block sets, so other classes see the value
     * from getFallbackMode() rather than the default 0.
     */
    protected static int deviceType;
    protected static int generalGain;
    protected static boolean twoToTwoFiftyFive;
    protected static int sendOrWaitStuff;
    protected static int bufferUnsignedCount;
    protected static int previousThingy;
    protected static boolean isAudioUnplugNotificationEnabled;
    protected static Callbacks.EventListener audioButtonListener;
    protected static int sampleRate;
    protected static int SENT;
    protected static boolean FAILED_STATUS;
    protected static double twoToTwoFiftyFiveDouble;
    protected static int twoToTwoFiftyFiveInt;
    protected static int twoToTwoFiftyFiveIntInt;
    protected static boolean isEmphasizedMode;
    protected static int singleByteDelay;
    protected static int bufferUnsignedValue;
    protected static int delayRetryTime;
    protected static boolean invertedSignal;
    protected static Callbacks.EventListener audioVolumeListener;
    protected static int APDU;
    protected static int decodingMode;
    protected static String uuidString = "";

    // --- Special-case device flags/strings (model based) ---
    private static boolean isOldAndroidVer = false;
    /**
     * deviceInfo keeps the manufacturer's original case, which is why every manufacturer test uses
     * equalsIgnoreCase.
     */
    private static final String deviceInfo = Build.MANUFACTURER;
    /**
     * Uppercasing with Locale.US gives the same result on every device locale. Under a Turkish
     * locale, for example, a lowercase i would otherwise become a dotted capital İ and break the
     * matches.
     */
    private static final String deviceModel = Build.MODEL.toUpperCase(Locale.US);



    // Samsung phone checks




    /**
     * The match is by prefix substring, so every SM-G900 variant, for example SM-G900F, takes this
     * flag.
     */
    private static final boolean isSamsungGalaxyS6 = deviceInfo.equalsIgnoreCase("Samsung")
            && deviceModel.contains("SM-G900");

    /**
     * Each gate is evaluated on its own, so a model string containing two listed substrings would
     * set two flags at once.
     */
    private static final boolean isSamsungGalaxyS6Edge = deviceInfo.equalsIgnoreCase("Samsung")
            && deviceModel.contains("SM-G920");
    // Samsung tablet checks
    private static final boolean isSamsungGalaxyTab10 = deviceInfo.equalsIgnoreCase("Samsung")
                                                    && (
                                                            deviceModel.contains("GT-P7500")
                                                            || deviceModel.contains("GT-P7510")
                                                            || deviceModel.contains("SCH-I905"));

    private static final boolean isSamsungGalaxyTab3 = deviceInfo.equalsIgnoreCase("Samsung") && (
            deviceModel.contains("GT-P3100")
            || deviceModel.contains("GT-P3110")
            || deviceModel.contains("GT-P3113")
            || deviceModel.contains("SCH-I705"));

    private static final boolean isSamsungGalaxyTab = deviceInfo.equalsIgnoreCase("Samsung") && (
            deviceModel.contains("GT-P5100")
            || deviceModel.contains("GT-P5110")
            || deviceModel.contains("GT-P5113")
            || deviceModel.contains("SCH-I915"));
    // Samsung Note checks
    private static final boolean isSamsungGalaxyNote = deviceInfo.equalsIgnoreCase("Samsung")
                                                    && (deviceModel.contains("GT-N8000")
                                                            || deviceModel.contains("GT-N8010")
                                                            || deviceModel.contains("GT-N8020"));


    /**
     * The bare N900 substring matches any model that contains it, for example SM-N9005, not only
     * an exact N900.
     */
    private static final boolean isSamsungGalaxyNote3 = deviceInfo.equalsIgnoreCase("Samsung")
                                                        && deviceModel.contains("N900");

    private static final boolean isSamsungGalaxyNote4 = deviceInfo.equalsIgnoreCase("Samsung")
                                                    && deviceModel.contains("SM-N910");
    /**
     * Because deviceModel is uppercased, every contains literal must be uppercase to match; a
     * lowercase literal here would never match.
     */
    private static final boolean isSamsungGalaxyNote5 = deviceInfo.equalsIgnoreCase("Samsung")
                                                    && deviceModel.contains("SM-G928");

    // Sony family checks
    private static final boolean isSonyC6902L39h = deviceInfo.equalsIgnoreCase("Sony") && (
            deviceModel.contains("C6902")
           || deviceModel.contains("L39")
           || deviceModel.contains("C6906")
           || deviceModel.contains("C6903")
           || deviceModel.contains("C6943")
           || deviceModel.contains("SO-01F"));

    /**
     * L50T is written in uppercase so it can match against the uppercased model, so a phone
     * reporting l50t still matches.
     */
    private static final boolean isSonyD65xxL50t = deviceInfo.equalsIgnoreCase("Sony") && (
            deviceModel.contains("L50T")
            || deviceModel.contains("D6502")
            || deviceModel.contains("D6503")
            || deviceModel.contains("D6543")
            || deviceModel.contains("SO-03F"));

    /**
     * Unlike the Sony groups above, this one needs an exact model match, so a suffixed variant of
     * C6802 is not included. equalsIgnoreCase still accepts the mixed-case XL39h against the
     * uppercased model.
     */
    private static final boolean isSonyC68xxZ = deviceInfo.equalsIgnoreCase("Sony") && (
                                                    deviceModel.equalsIgnoreCase("C6802")
                                                    || deviceModel.equalsIgnoreCase("XL39h")
                                                    || deviceModel.equalsIgnoreCase("C6806")
                                                    || deviceModel.equalsIgnoreCase("C6833")
                                                    || deviceModel.equalsIgnoreCase("C6843"));

    /**
     * Exact matches only: XT1063 qualifies, while any longer name that merely contains it does
     * not.
     */
    private static final boolean isMotorolaXt106x = deviceInfo.equalsIgnoreCase("motorola") && (
                                                    deviceModel.equalsIgnoreCase("XT1063")
                                                    || deviceModel.equalsIgnoreCase("XT1064")
                                                    || deviceModel.equalsIgnoreCase("XT1068")
                                                    || deviceModel.equalsIgnoreCase("XT1069"));

    static {
        // The array has 254 entries, indices 0 to 253. The loop below runs to largePcm.length, so
        // changing this size changes the highest value written.
        largePcm = new byte[254];
        // The loop fills values 1 to 254, so zero never appears. Values from 128 up wrap when cast
        // to byte, for example 200 becomes -56.
        for (int index = 0; index < largePcm.length; index++) {
            // Index 0 holds 1 and index 253 holds 254, stored as -2; masking with 0xFF when
            // reading recovers 254.
            largePcm[index] = (byte) (index + 1);
        }
        // Static initializers run in textual order, so this call runs only after every model flag
        // and array above is set; a field declared below this block would still hold its default
        // value here.
        deviceType = getFallbackMode();
    }
}
