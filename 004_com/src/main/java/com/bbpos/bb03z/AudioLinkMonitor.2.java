package com.bbpos.bb03z;
import android.os.Build;
import java.util.Locale;

/**
 * Sorts the current device into one of two types using Build.MODEL and the manufacturer. It uses
 * exact model lists, substring families and one prefix rule. Nothing here caches the result, so
 * each getDeviceType call repeats every comparison against Build.MODEL.
 */
class AudioLinkMonitor {


	/**
	 * When true, getDeviceType returns 1 for every device. It starts false, so by default the
	 * model lists and family flags decide the type.
	 */
	private static boolean disabled = false;

    /**
     * Static, so one value is shared by every user of this class; it holds 0 until something
     * assigns it.
     */
    protected static int bufferSize;

    /**
     * These flags are static final, so they are computed once when the class is initialized and do
     * not follow later changes to the device strings. The model test uses contains, so "SM-G900"
     * also matches "SM-G900F", "SM-G9008W" or any model holding that text anywhere. It does not
     * match "SM-G906S", which only the prefix branch in getDeviceType covers.
     */
    private static final boolean isSamsungGalaxyS6 = ( manufacturerUpper.equalsIgnoreCase( "Samsung" ) &&
            modelUpper.contains( "SM-G900" ) );
    /**
     * Substring match against four model texts; any single hit with a Samsung manufacturer sets
     * the flag.
     */
    private static final boolean isSamsungGalaxyTab = ( manufacturerUpper.equalsIgnoreCase( "Samsung" ) &&
            ( modelUpper.contains( "GT-P5100" )
                    || modelUpper.contains( "GT-P5110" )
                    || modelUpper.contains( "GT-P5113" )
                    || modelUpper.contains( "SCH-I915" )
            ) );
    /**
     * Matching "N900" as a substring is wide: "SM-N9005" and "SM-N9000Q" both pass, as long as the
     * manufacturer equals "Samsung" in any case.
     */
    private static final boolean isSamsungN900 = ( manufacturerUpper.equalsIgnoreCase( "Samsung" ) &&
            modelUpper.contains( "N900" ) );
    /**
     * Substring match, so "SM-N910F" and "SM-N9100" both pass. "SM-N9100" is also in the literal
     * list in getDeviceType, and either test alone is enough for type 6.
     */
    private static final boolean isSamsungSmN910 = ( manufacturerUpper.equalsIgnoreCase( "Samsung" ) &&
            modelUpper.contains( "SM-N910" ) );
    /**
     * Substring match on any of these texts. The short "L39" passes for any Sony model containing
     * it, so "XL39h" is caught here as well as by the whole-string test in isSonyC68xx.
     */
    private static final boolean isSonyC6902Family = ( manufacturerUpper.equalsIgnoreCase( "Sony" ) &&
            ( modelUpper.contains( "C6902" )
            || modelUpper.contains( "L39" )
            || modelUpper.contains( "C6906" )
            || modelUpper.contains( "C6903" )
            || modelUpper.contains( "C6943" )
            || modelUpper.contains( "SO-01F" ) ) );
    /**
     * Substring match; "L50T" and "SO-03F" count wherever they appear in the model string,
     * provided the manufacturer is Sony in any case.
     */
    private static final boolean isSonyD65xx = ( manufacturerUpper.equalsIgnoreCase( "Sony" ) &&
            ( modelUpper.contains( "L50T" )
            || modelUpper.contains( "D6502" )
            || modelUpper.contains( "D6503" )
            || modelUpper.contains( "D6543" )
                    || modelUpper.contains( "SO-03F" ) ) );
    /**
     * Unlike the two Sony families above, these are whole-string matches: "C6802" passes but
     * "C6802a" does not. equalsIgnoreCase also lets the mixed-case "XL39h" match a fully uppercase
     * model string.
     */
    private static final boolean isSonyC68xx = ( manufacturerUpper.equalsIgnoreCase( "Sony" ) &&
            ( modelUpper.equalsIgnoreCase( "C6802" )
            || modelUpper.equalsIgnoreCase( "XL39h" )
            || modelUpper.equalsIgnoreCase( "C6806" )
            || modelUpper.equalsIgnoreCase( "C6833" )
                    || modelUpper.equalsIgnoreCase( "C6843" )
            ) );
    /**
     * Also whole-string matches. The manufacturer must equal "motorola" ignoring case, so
     * "Motorola" and "MOTOROLA" both pass.
     */
    private static final boolean isMotorolaXt106x = ( manufacturerUpper.equalsIgnoreCase( "motorola" ) &&
            ( modelUpper.equalsIgnoreCase( "XT1063" )
                    || modelUpper.equalsIgnoreCase( "XT1064" )
                    || modelUpper.equalsIgnoreCase( "XT1068" )
                    || modelUpper.equalsIgnoreCase( "XT1069" )
            ) );

    // Listed models and matching device families give type 6, all other devices type 1.
    private static int getDeviceType() {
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
