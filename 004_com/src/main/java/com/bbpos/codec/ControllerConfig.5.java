package com.bbpos.codec;
import android.os.Build;

class ControllerConfig {
    /**
     * When set, every lookup below skips the device tables and returns its baseline: not legacy,
     * chunk size 16, read-ahead 1.
     */
    private static boolean disabled = false;
    /**
     * Read only by the read-ahead fallback, so it affects only devices that no table below
     * matches.
     */
    private static boolean alternateMode = false;
    protected static boolean inverted;

    protected static int defaultBufferSize;

    /**
     * These flags are computed once, when the class is loaded. The Samsung checks use contains(),
     * so any model string holding SM-N910 or SM-G928 matches, not just that exact name.
     */
    private static final boolean isSamsungSmN910
            = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-N910");
    private static final boolean isSamsungSmG928
            = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G928");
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
            return 100;
        } else if (Build.MODEL.equalsIgnoreCase("M578C")) {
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
            return 100;
        } else if (Build.MODEL.equalsIgnoreCase("HTC 603e")) {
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

}
