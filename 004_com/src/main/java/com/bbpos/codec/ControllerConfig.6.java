package com.bbpos.codec;
import android.os.Build;

/**
 * Per-device sample-rate selection based on android.os.Build. The model flags below are static
 * finals. They are evaluated once, when the class initializes, from manufacturerUpper and
 * modelUpper as they stand at that moment.
 */
class ControllerConfig
{
	/**
	 * The manufacturer is compared case-insensitively, but contains() on the model is
	 * case-sensitive, so each pattern has to match the case modelUpper actually holds. contains()
	 * also catches longer variants: any model string that includes "GT-P7510" is flagged, not only
	 * that exact name.
	 */
	private static final boolean isSamsungGalaxyTab10	= manufacturerUpper.equalsIgnoreCase("Samsung") &&
															(modelUpper.contains("GT-P7500") || modelUpper.contains("GT-P7510") || modelUpper.contains("SCH-I905"));
	private static final boolean isSamsungGalaxyTab3	= manufacturerUpper.equalsIgnoreCase("Samsung") &&
															(modelUpper.contains("GT-P3100") || modelUpper.contains("GT-P3110") || modelUpper.contains("GT-P3113") || modelUpper.contains("SCH-I705"));
	/**
	 * "N900" is a bare substring, so it matches every Samsung model string that contains it, for
	 * example both "SM-N900" and "SM-N9005".
	 */
	private static final boolean isSamsungN900			= manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("N900");
	private static final boolean isSamsungSmN910		= manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-N910");
	private static final boolean isSamsungSmG928		= manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G928");

	/**
	 * These are substring matches. "L39" also occurs inside "XL39h", so that model is flagged here
	 * as well as in isSonyC68xx. Both flags lead to 2000, so removing it from only one of them
	 * changes nothing.
	 */
	private static final boolean isSonyC6902Family		= manufacturerUpper.equalsIgnoreCase("Sony") &&
															(modelUpper.contains("C6902") ||
															modelUpper.contains("L39") ||
															modelUpper.contains("C6906") ||
															modelUpper.contains("C6903") ||
															modelUpper.contains("C6943") ||
															modelUpper.contains("SO-01F")
															);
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
	 * When true, getSampleRate2 returns 7350 without consulting any model list. Both flags start
	 * out false.
	 */
	private static boolean disabled = false;
	/**
	 * This flag is consulted only when the model matches neither list. It then replaces the 7350
	 * default with 2000. Listed models get their list's value whatever this holds.
	 */
	private static boolean altFlag = false;

	/**
	 * Picks the sample rate for the current device model.
	 *
	 * @return 2000 or 4000 for the listed models, otherwise 7350
	 */
	private static int getSampleRate2() {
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

		return result;
	}
}
