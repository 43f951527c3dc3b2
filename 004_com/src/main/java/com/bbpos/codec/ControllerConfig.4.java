package com.bbpos.codec;
import android.os.Build;
import java.util.Locale;

class ControllerConfig {
	private static boolean disabled = false;
    private static boolean altFlag = false;

	protected static int gain;

    /**
     * Computed once, when the class is initialised, so the result never changes for the life of
     * the process. The manufacturer is compared without regard to case. The model is matched by
     * substring, so any regional suffix on the code still matches.
     */
    private static final boolean isSamsungGalaxyS6Edge = ControllerConfig.manufacturerUpper
                .equalsIgnoreCase("Samsung") && ControllerConfig.modelUpper.contains("SM-G920");
    private static final boolean isSamsungGalaxyTab10 = ControllerConfig.manufacturerUpper
                .equalsIgnoreCase("Samsung") && (ControllerConfig.modelUpper.contains("GT-P7500")
                || ControllerConfig.modelUpper.contains("GT-P7510") || ControllerConfig.modelUpper.contains("SCH-I905"));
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
    private static final boolean isSamsungSmN910 = ControllerConfig.manufacturerUpper
                .equalsIgnoreCase("Samsung") && (ControllerConfig.modelUpper.contains("SM-N910"));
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

    private static int getFallbackMode() {
        if (disabled) {
            return 0;
        }
        return 0;
    }
}
