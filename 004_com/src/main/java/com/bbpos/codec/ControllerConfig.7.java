package com.bbpos.codec;
import android.os.Build;

class ControllerConfig {
    /**
     * Matches by substring, unlike the exact matches elsewhere. Any Sony model whose name contains
     * one of these codes is caught, so a variant with a suffix added still matches. The contains
     * test is case-sensitive, so these codes are written in upper case. Both Sony flags are
     * computed once, when the class is initialized, and are read only by getModelVariant.
     */
    private static final boolean isSonyC6902Family = manufacturerUpper.equalsIgnoreCase("Sony") &&
            (modelUpper.contains("C6902") ||
                    modelUpper.contains("L39") ||
                    modelUpper.contains("C6906") ||
                    modelUpper.contains("C6903") ||
                    modelUpper.contains("C6943") ||
                    modelUpper.contains("SO-01F"));
    /**
     * Unlike the family above, these need an exact match on the whole model name, ignoring case,
     * so a suffixed variant of one of these models is not caught.
     */
    private static final boolean isSonyC68xx =
            manufacturerUpper.equalsIgnoreCase("Sony") && (
            modelUpper.equalsIgnoreCase("C6802") ||
                    modelUpper.equalsIgnoreCase("XL39h") ||
                    modelUpper.equalsIgnoreCase("C6806") ||
                    modelUpper.equalsIgnoreCase("C6833") ||
                    modelUpper.equalsIgnoreCase("C6843"));

    protected static boolean swapped;
    protected static int forceFlag;

    /**
     * When true, each lookup returns its default (false, 0 or NORMAL), so every device is treated
     * as unlisted. The Sony flags are still computed, but getModelVariant checks this flag before
     * reading them.
     */
    private static boolean disabled = false;

    // True for device models that are listed as needing special handling
    private static boolean isSpecialModel() {
        // Checked before any model test, so disabling overrides the list even for a listed model.
        if (disabled) {
            return false;
        }

        // Whole-name match that ignores case, so a listed name with extra text does not match.
        // This list is separate from the variant and filter lists. Several models appear in more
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
    private static int getModelVariant() {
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
            return 0;
        }
    }

    /**
     * Every listed model gets DiffNew4K. Every other model gets NORMAL, as do all models when
     * disabled.
     */
    private static SwipeAudioDecoder.FilterMode getDisplayMode() {
        if (disabled) {
            return SwipeAudioDecoder.FilterMode.NORMAL;
        }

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
}
