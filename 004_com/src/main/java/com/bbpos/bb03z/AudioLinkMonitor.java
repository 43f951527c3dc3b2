package com.bbpos.bb03z;
import android.os.Build;

/**
 * Maps the running device to an integer profile code from its build model and manufacturer. All
 * state is static and shared by every caller in the process.
 */
class AudioLinkMonitor {
    /**
     * When true, getDeviceCode returns 2 before any model is examined, so none of the model lists
     * below take effect.
     */
    private static boolean disabled = false;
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
    private static final boolean isSamsungSmG900 = AudioLinkMonitor.manufacturerUpper.equalsIgnoreCase("Samsung") && AudioLinkMonitor.modelUpper.contains("SM-G900");
    /**
     * Matches only when the manufacturer is Samsung, and leads to code 1 in getDeviceCode.
     */
    private static final boolean isSamsungGalaxyTab10 = AudioLinkMonitor.manufacturerUpper.equalsIgnoreCase("Samsung")
            && (AudioLinkMonitor.modelUpper.contains("GT-P7500") || AudioLinkMonitor.modelUpper.contains("GT-P7510") || AudioLinkMonitor.modelUpper.contains("SCH-I905"));
    /**
     * A plain substring match, with no "SM-" prefix required. Any Samsung model containing "N900",
     * for example "SM-N9005", lands in the code 0 group.
     */
    private static final boolean isSamsungN900 = AudioLinkMonitor.manufacturerUpper.equalsIgnoreCase("Samsung") && AudioLinkMonitor.modelUpper.contains("N900");
    /**
     * This is checked after every other branch, so Samsung models that contain "SM-N910" but are
     * also listed by name keep the earlier code. For example, "SM-N9100", "SM-N9108V" and
     * "SM-N9106W" all resolve to 6, not 0.
     */
    private static final boolean isSamsungSmN910 = AudioLinkMonitor.manufacturerUpper.equalsIgnoreCase("Samsung") && AudioLinkMonitor.modelUpper.contains("SM-N910");
    /**
     * A substring match, so variants such as "SM-G928F" also resolve to code 6. "SM-G9287" is
     * matched separately by name as well, so it gets 6 even without the manufacturer check.
     */
    private static final boolean isSamsungSmG928 = AudioLinkMonitor.manufacturerUpper.equalsIgnoreCase("Samsung") && AudioLinkMonitor.modelUpper.contains("SM-G928");
    /**
     * "L39" is a short substring and also matches "XL39h". Because this flag feeds the code 0
     * branch, which is tested before the code 4 branch, a Sony "XL39h" resolves to 0 even though
     * isSonyC68xx lists it.
     */
    private static final boolean isSonyC6902Family = AudioLinkMonitor.manufacturerUpper.equalsIgnoreCase("Sony") && (AudioLinkMonitor.modelUpper.contains("C6902") || AudioLinkMonitor.modelUpper.contains("L39")
            || AudioLinkMonitor.modelUpper.contains("C6906") || AudioLinkMonitor.modelUpper.contains("C6903") || AudioLinkMonitor.modelUpper.contains("C6943") || AudioLinkMonitor.modelUpper.contains("SO-01F"));
    /**
     * These are exact, case-insensitive matches, unlike the substring checks above. Any model that
     * isSonyC6902Family also matches never reaches this group's code 4.
     */
    private static final boolean isSonyC68xx = AudioLinkMonitor.manufacturerUpper.equalsIgnoreCase("Sony") && (AudioLinkMonitor.modelUpper.equalsIgnoreCase("C6802")
            || AudioLinkMonitor.modelUpper.equalsIgnoreCase("XL39h") || AudioLinkMonitor.modelUpper.equalsIgnoreCase("C6806") || AudioLinkMonitor.modelUpper.equalsIgnoreCase("C6833")
            || AudioLinkMonitor.modelUpper.equalsIgnoreCase("C6843"));
    /**
     * These exact Motorola models take code 0 because that branch runs before the
     * manufacturer-wide Motorola test. Without them, they would fall into code 1.
     */
    private static final boolean isMotorolaXt106x = AudioLinkMonitor.manufacturerUpper.equalsIgnoreCase("motorola") && (AudioLinkMonitor.modelUpper.equalsIgnoreCase("XT1063")
            || AudioLinkMonitor.modelUpper.equalsIgnoreCase("XT1064") || AudioLinkMonitor.modelUpper.equalsIgnoreCase("XT1068") || AudioLinkMonitor.modelUpper.equalsIgnoreCase("XT1069"));

    // Picks a device-specific profile code from the build model and manufacturer.
    private static int getDeviceCode() {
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
}
